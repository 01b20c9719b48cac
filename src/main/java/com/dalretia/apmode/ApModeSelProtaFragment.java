/*
 * Shows two selectable cards and reports the user's choice to the hosting activity, which must
 * implement OnApModeSelProtaEventListener. The left card stands for Constants.AP_MODE_PROTA_TYPE_S
 * and the right card for AP_MODE_PROTA_TYPE_PI. Tapping a card records the type in
 * selectedProtaType, repaints both cards so only the tapped one is highlighted, and at once calls
 * onSelectedSelProtaNext. The back button calls onSelectedSelProtaBack. The host can also push a
 * type in through update, which repaints the cards on the main thread.
 */
package com.dalretia.apmode;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dalretia.prota.R;
import com.dalretia.utility.Constants;

public class ApModeSelProtaFragment extends Fragment {
    /**
     * Callbacks the hosting activity receives; onAttach requires the activity to implement this
     * interface.
     */
    public interface OnApModeSelProtaEventListener {
        void onSelectedSelProtaNext(String selectedProtaType);
        void onSelectedSelProtaBack();
    }
    /**
     * Set in onAttach from the attached activity; every click handler below calls through it.
     */
    private OnApModeSelProtaEventListener callback;
    private View leftItem;
    private TextView leftItemTitle;
    private TextView leftItemDesc;
    private View rightItem;
    private TextView rightItemTitle;
    private TextView rightItemDesc;
    private ImageButton backButton;
    /**
     * Null until a card is tapped or update is called, otherwise one of the two AP mode prota type
     * constants; updateView highlights the card that matches it.
     */
    private String selectedProtaType;
    private View parentView;
    private SubsamplingScaleImageView imageViewLeft;
    private SubsamplingScaleImageView imageViewRight;

    /**
     * Background for an unselected card. Both drawables are loaded in onCreateView before the
     * first updateView call, because setHighlightView applies them.
     */
    private Drawable defaultBackground;
    private Drawable blueBackground;

    public ApModeSelProtaFragment() {
        // Required empty public constructor
    }

    /**
     * Looks up each card's container and text views, wires the clicks and loads the two card
     * images into the subsampling image views. It then calls updateView, so a type set earlier
     * through update is shown once the views exist.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.fragment_ap_mode_sel_prota, container, false);

        leftItem = parentView.findViewById(R.id.ApModeSelProtaLeftItem);
        leftItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLeftViewSelected();
            }
        });

        leftItemTitle = (TextView) parentView.findViewById(R.id.ApModeSelProtaLeftItemUpper);
        leftItemDesc = (TextView) parentView.findViewById(R.id.ApModeSelProtaLeftItemLower);

        rightItem = parentView.findViewById(R.id.ApModeSelProtaRightItem);
        rightItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRightViewSelected();
            }
        });

        rightItemTitle = (TextView) parentView.findViewById(R.id.ApModeSelProtaRightItemUpper);
        rightItemDesc = (TextView) parentView.findViewById(R.id.ApModeSelProtaRightItemLower);

        backButton = (ImageButton) parentView.findViewById(R.id.imageButtonApModeSelProtaBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelectedSelProtaBack();
            }
        });

        this.imageViewLeft = (SubsamplingScaleImageView)parentView.findViewById(R.id.apModeSelProtaLeftItemImage);
        this.imageViewLeft.setImage(ImageSource.resource(R.drawable.am_prota_icon_s));

        this.imageViewRight = (SubsamplingScaleImageView)parentView.findViewById(R.id.apModeSelProtaRightItemImage);
        this.imageViewRight.setImage(ImageSource.resource(R.drawable.am_prota_icon_pi));

        defaultBackground = ContextCompat.getDrawable(getActivity(), R.drawable.round_border);
        blueBackground = ContextCompat.getDrawable(getActivity(), R.drawable.round_border_filled_blue);
        updateView();

        return parentView;
    }

    /**
     * Casts the host activity to the listener. A host that does not implement it fails at once
     * with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnApModeSelProtaEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnApModeSelProtaEventListener");
        }
    }

    /**
     * Sets the selection from outside the fragment and repaints. Unlike a tap, it does not call
     * onSelectedSelProtaNext.
     */
    public void update(String protaType) {
        this.selectedProtaType = protaType;
        updateView();
    }
    /**
     * Does nothing unless the fragment is attached; otherwise it posts the repaint to the main
     * looper, so update may be called from any thread. A null type clears both cards, S highlights
     * the left card and PI the right card. Any other string leaves the cards as they were.
     */
    private void updateView() {
        if (isAdded()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (selectedProtaType == null) {
                        setHighlightView(leftItem, false);
                        setHighlightView(rightItem, false);
                    } else if (selectedProtaType.equals(Constants.AP_MODE_PROTA_TYPE_S)) {
                        setHighlightView(leftItem, true);
                        setHighlightView(rightItem, false);
                    } else if (selectedProtaType.equals(Constants.AP_MODE_PROTA_TYPE_PI)) {
                        setHighlightView(rightItem, true);
                        setHighlightView(leftItem, false);
                    }
                }
            });
        }
    }

    /**
     * A non-null type is forwarded to the host, and a null type shows the error dialog instead.
     * Both tap handlers set the type just before calling this, so from them it always takes the
     * forward branch.
     */
    private void handleSelectedNext() {
        if (selectedProtaType != null) {
            callback.onSelectedSelProtaNext(selectedProtaType);
        } else {
            popupErrorMessage();
        }
    }

    /**
     * Repaints directly rather than through updateView, because click listeners already run on the
     * main thread.
     */
    private void handleLeftViewSelected() {
        selectedProtaType = Constants.AP_MODE_PROTA_TYPE_S;
        setHighlightView(leftItem, true);
        setHighlightView(rightItem, false);
        handleSelectedNext();
    }

    private void handleRightViewSelected() {
        selectedProtaType = Constants.AP_MODE_PROTA_TYPE_PI;
        setHighlightView(rightItem, true);
        setHighlightView(leftItem, false);
        handleSelectedNext();
    }

    /**
     * Paints one card as selected (blue background, white title, light grey description at rgb
     * 180,180,180) or as unselected (default background, black title, dark grey description). The
     * card is matched to its text views by reference: leftItem picks the left pair and any other
     * view picks the right pair. Nothing happens when the fragment has no activity, and any
     * exception is logged as a warning rather than propagated.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setHighlightView(View view, boolean isEnable) {
        try {
            if (getActivity() != null) {
                if (isEnable) {
                    // setBackground exists only from API 16 (Jelly Bean), so older devices use
                    // setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        view.setBackgroundDrawable(blueBackground);
                    } else {
                        view.setBackground(blueBackground);
                    }

                    TextView title;
                    TextView desc;
                    if (view == leftItem) {
                        title = leftItemTitle;
                        desc = leftItemDesc;
                    } else {
                        title = rightItemTitle;
                        desc = rightItemDesc;
                    }
                    title.setTextColor(Color.WHITE);
                    desc.setTextColor(Color.rgb(180, 180, 180));
                } else {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        view.setBackgroundDrawable(defaultBackground);
                    } else {
                        view.setBackground(defaultBackground);
                    }
                    TextView title;
                    TextView desc;
                    if (view == leftItem) {
                        title = leftItemTitle;
                        desc = leftItemDesc;
                    } else {
                        title = rightItemTitle;
                        desc = rightItemDesc;
                    }
                    title.setTextColor(Color.BLACK);
                    desc.setTextColor(Color.DKGRAY);
                }
            }
        } catch (Exception e) {
            Log.w("ApModeSelProtaFragment", "Failed to set highlight view. " + e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackground (View v, Drawable drawable) {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(drawable);
        } else {
            v.setBackground(drawable);
        }
    }

    /**
     * Shows the localized ap_mode_sel_prota_error message with an OK button that only dismisses
     * the dialog; the selection stays unchanged.
     */
    private void popupErrorMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setMessage(getResources().getString(R.string.ap_mode_sel_prota_error));
        alert.show();
    }
}
