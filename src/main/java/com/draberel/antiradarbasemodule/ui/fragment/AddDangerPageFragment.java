/*
 * Shows one page of a paged danger-type picker: up to six icons with titles, each slot mapped into
 * the list from AddDangerActivity.getAddDangerItems(). The page number comes from the arguments
 * set in newInstance. The host activity must implement OnAddDangerPageFragmentListener; it is
 * captured on attach and dropped on detach. When the view is created, the slots are filled for
 * this page and the currently chosen type gets a check mark. Tapping an icon reports its absolute
 * list index to the host.
 */
package com.draberel.antiradarbasemodule.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.ui.activity.add_danger.AddDangerActivity;
import com.draberel.antiradarbasemodule.ui.views.tools.ViewTools;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple fragment subclass.
 * Use the {@link AddDangerPageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddDangerPageFragment extends Fragment {

    /**
     * Must equal the number of image and text views gathered in onCreateView, since showDangers
     * indexes both lists by slot up to this value.
     */
    public static final int DANGERS_PER_PAGE = 6;
    private static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * Zero-based; stays 0 when no arguments were set.
     */
    private int pageNumber;
    private ArrayList<TextView> textViews;
    private ArrayList<ImageView> imageViews;

    // newInstance constructor for creating fragment with arguments
    public static AddDangerPageFragment newInstance(int pageNumber) {
        // Arguments, unlike constructor fields, survive the system recreating the fragment.
        AddDangerPageFragment fragment = new AddDangerPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PAGE_NUMBER, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        initVars(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The views are added in slot order, so a view's position in each list is its slot number
        // below.
        View view = inflater.inflate(R.layout.add_danger_page, null);

        imageViews = new ArrayList<>();
        imageViews.add((ImageView)view.findViewById(R.id.imageViewAddDanger1));
        imageViews.add((ImageView)view.findViewById(R.id.imageViewAddDanger2));
        imageViews.add((ImageView)view.findViewById(R.id.imageViewAddDanger3));
        imageViews.add((ImageView)view.findViewById(R.id.imageViewAddDanger4));
        imageViews.add((ImageView)view.findViewById(R.id.imageViewAddDanger5));
        imageViews.add((ImageView)view.findViewById(R.id.imageViewAddDanger6));

        textViews = new ArrayList<>();
        textViews.add((TextView)view.findViewById(R.id.textViewAddDanger1));
        textViews.add((TextView) view.findViewById(R.id.textViewAddDanger2));
        textViews.add((TextView)view.findViewById(R.id.textViewAddDanger3));
        textViews.add((TextView)view.findViewById(R.id.textViewAddDanger4));
        textViews.add((TextView)view.findViewById(R.id.textViewAddDanger5));
        textViews.add((TextView)view.findViewById(R.id.textViewAddDanger6));

        showDangers();

        return view;
    }

    private void showDangers() {
        FragmentActivity context = getActivity();
        // Without an activity or listener, the views keep their inflated layout state.
        if (context == null || listener == null) {
            return;
        }

        List<Danger> dangerList = AddDangerActivity.getAddDangerItems().getDangerList();

        for (int dangerIndex = 0; dangerIndex < DANGERS_PER_PAGE; dangerIndex++) {
            // Page 2, slot 3 gives 2 * 6 + 3 = 15, the item's position in the full list. This
            // absolute index is compared with the host's selection and stored as the tag.
            int index = pageNumber * DANGERS_PER_PAGE + dangerIndex;
            if (index < dangerList.size()) {
                Danger danger = dangerList.get(index);

                int icon = danger.getImage();
                String itemText = danger.getTitle();

                boolean selected = (index == listener.onAddDangerPageFragmentGetCurTypeIndex());

                setDangerIcon(context, imageViews.get(dangerIndex), icon, selected);

                textViews.get(dangerIndex).setText(itemText);
                imageViews.get(dangerIndex).setVisibility(View.VISIBLE);
                textViews.get(dangerIndex).setVisibility(View.VISIBLE);

                // The click handler reads the index back from the tag, so the host receives the
                // absolute index, not the slot.
                imageViews.get(dangerIndex).setTag(index);

                imageViews.get(dangerIndex).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Integer tag = (Integer) v.getTag();
                                listener.onAddDangerPageFragmentTypeChanged(tag);
                            }
                        }
                );
            } else {
                // INVISIBLE rather than GONE keeps the layout space of the unused slots on a short
                // last page.
                imageViews.get(dangerIndex).setVisibility(View.INVISIBLE);
                textViews.get(dangerIndex).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A selected icon is decoded to a bitmap, gets the check mark added, and replaces the
     * resource. Unselected icons use the resource directly.
     */
    private void setDangerIcon(Context context, ImageView imageView, int imageId, boolean selected) {
        if (selected) {
            Bitmap src = ViewTools.bitmapFromDrawableResource(context, imageId);
            Bitmap dst = ViewTools.bitmapFromDrawableResource(context, R.drawable.checked_white);
            // draws the check mark onto src in place
            ViewTools.drawSmallImageOnTopRight(src, dst);
            imageView.setImageBitmap(src);
        } else {
            imageView.setImageResource(imageId);
        }
    }

    /**
     * Throws when the host does not implement the listener, so a wrong host fails on attach rather
     * than on the first tap.
     */
    private void initVars(Context context) {
        if (context instanceof OnAddDangerPageFragmentListener) {
            listener = (OnAddDangerPageFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnAddDangerPageFragmentListener");
        }
    }

    // Container Activity must implement this interface
    public interface OnAddDangerPageFragmentListener {
        /**
         * Returns the absolute index of the chosen type, which each slot's index is compared
         * against.
         */
        int onAddDangerPageFragmentGetCurTypeIndex();
        /**
         * Receives the tapped icon's absolute list index, not its slot.
         */
        void onAddDangerPageFragmentTypeChanged(int newDangerType);
    }

    private OnAddDangerPageFragmentListener listener;
}
