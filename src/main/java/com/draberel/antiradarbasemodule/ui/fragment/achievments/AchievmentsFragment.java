/*
 * Shows the achievements list in a RecyclerView backed by an AchievmentsContent built from the
 * default AchievementCenter. onCreate builds the content model once. onCreateView then inflates
 * the layout, wires up the adapter and the divider decorator, hides the error view and starts the
 * first load. reloadData shows a progress bar and asks the content to load. Its completion handler
 * hides the bar and either refreshes the adapter or shows the error view, whose refresh button
 * calls reloadData again.
 */
package com.draberel.antiradarbasemodule.ui.fragment.achievments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementCenter;
import com.draberel.antiradarbasemodule.ui.fragment.achievments.content.AchievmentsContent;

public class AchievmentsFragment extends Fragment {

    private RecyclerView mListView;
    private AchievmentsContent mContent;
    private ProgressBar mLoadingProgress;
    private View loadErrorView;
    private Button refreshButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AchievementCenter center = AchievementCenter.defaultCenter();

        // Built once per fragment instance, so a recreated view reuses this content rather than a
        // new one.
        mContent = new AchievmentsContent(center, this.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_tab_list, container, false);

        mListView = (RecyclerView) view.findViewById(R.id.list);

        Context context = mListView.getContext();
        mListView.setLayoutManager(new LinearLayoutManager(context));
        mListView.setAdapter(new AchievmentItemAdapter(mContent));
        // A section padding of 0 adds no gap between sections, but the decorator still draws the
        // dividers.
        mListView.addItemDecoration(new AchievmentItemDecorator(0, (AchievmentItemAdapter) mListView.getAdapter(), this.getContext()));

        mLoadingProgress = (ProgressBar) view.findViewById(R.id.loadingProgress);
        loadErrorView = view.findViewById(R.id.account_errorView);
        // The error view starts hidden, and only a failed load shows it.
        loadErrorView.setVisibility(View.GONE);

        refreshButton = (Button) view.findViewById(R.id.account_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });

        // The load starts only after mListView, mLoadingProgress and loadErrorView are assigned,
        // because the completion handler uses all three.
        reloadData();

        return view;
    }

    public void reloadData() {
        mLoadingProgress.setVisibility(View.VISIBLE);
        mContent.loadContent(new AchievmentsContent.LoadCompletionHandler() {
            @Override
            public void handle(Boolean success) {
                mLoadingProgress.setVisibility(View.GONE);
                if (success) {
                    // The whole list is refreshed, since the load may have changed any section.
                    mListView.getAdapter().notifyDataSetChanged();
                    loadErrorView.setVisibility(View.GONE);
                } else {
                    // On failure the list keeps what it showed before, and the progress bar has
                    // already been hidden either way.
                    loadErrorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
