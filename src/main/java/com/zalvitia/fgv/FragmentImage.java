/*
 * Displays a captured snapshot of one page, chosen by the page argument, as an image, and asks the
 * parent TabActivity to switch views when tapped. setParentAct must be called before the first
 * tap, since the click handler uses parentact.
 */
package com.zalvitia.fgv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class FragmentImage extends Fragment {
    private static final String TAG = "FragImage";
    private TabActivity parentact;

    protected int mPageNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle; page reads as 0 if absent.
        mPageNumber = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup ret_view = (ViewGroup) inflater.inflate(R.layout.fragment_image, container, false);
        ImageView imageView = ((ImageView) ret_view.findViewById(R.id.webviewimg));
        // mPageNumber selects the entry in LaunchPad.webviewmap whose snapshot is shown.
        imageView.setImageBitmap(LaunchPad.webviewmap.get(mPageNumber).getSnapshot());

        ret_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentact.switchView();

            }
        });
        return ret_view;
    }

    public void setParentAct(TabActivity _act) {
        parentact = _act;
    }
}
