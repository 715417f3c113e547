/*
 * Screen that shows achievements as a sectioned list, with a loading spinner and an error view
 * that has a refresh button. onCreate builds the content model from the default achievement
 * center. onCreateView wires the list, adapter and decorator to that model and starts the first
 * load. Each load reports back through a handler that hides the spinner and then either refreshes
 * the list or shows the error. The content must exist before onCreateView, and the fragment
 * lifecycle ensures this by calling onCreate first.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementCenter;
import com.draberel.antiradarbasemodule.ui.fragment.achievments.content.AchievementsContent;

public class AchievementsFragment extends Fragment {

    private AchievementsContent mContent;
    private RecyclerView mListView;
    private ProgressBar mLoadingProgress;
    private View loadErrorView;
    private Button refreshButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AchievementCenter center = AchievementCenter.defaultCenter();
        mContent = new AchievementsContent(center, getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_tab_list, container, false);

        mListView = (RecyclerView) view.findViewById(R.id.list);
        Context context = mListView.getContext();
        mListView.setLayoutManager(new LinearLayoutManager(context));
        final AchievementItemAdapter adapter = new AchievementItemAdapter(mContent);
        mListView.setAdapter(adapter);
        // The decorator gets the adapter that was just set, with a section gap of 0, so no extra
        // space separates sections.
        mListView.addItemDecoration(new AchievementItemDecorator(0, (AchievementItemAdapter) mListView.getAdapter(), getContext()));

        mLoadingProgress = (ProgressBar) view.findViewById(R.id.loadingProgress);
        loadErrorView = view.findViewById(R.id.account_errorView);
        loadErrorView.setVisibility(View.GONE);

        refreshButton = (Button) view.findViewById(R.id.account_refresh_button);
        // A refresh repeats the same load as the first one, so the spinner and error view follow
        // the same rules.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });

        reloadData();

        return view;
    }

    private void reloadData() {
        mLoadingProgress.setVisibility(View.VISIBLE);
        // The spinner is shown before the load starts and hidden whatever the outcome. The result
        // is unboxed, so the handler expects a non-null value.
        mContent.loadContent(new AchievementsContent.LoadCompletionHandler() {
            @Override
            public void handle(Boolean result) {
                mLoadingProgress.setVisibility(View.GONE);
                if (result) {
                    // Only a successful load refreshes the rows. On failure the list keeps
                    // whatever it showed before, and the error view becomes visible.
                    mListView.getAdapter().notifyDataSetChanged();
                    loadErrorView.setVisibility(View.GONE);
                } else {
                    loadErrorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
