package com.dalretia.third_party_libs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * A rating prompt: a title, five stars and two buttons. A rating under the threshold turns the dialog
 * into a feedback form. The views are made in code.
 */
public class RatingDialog extends Dialog {

    private final Builder builder;
    private int sessionCount = 0;

    private LinearLayout ratingLayout;
    private LinearLayout formLayout;
    private EditText feedbackEditText;

    private RatingDialog(Context context, Builder builder) {
        super(context);
        this.builder = builder;
    }

    /**
     * Counts the calls on this dialog and shows it only at the one that equals the builder's session.
     * The caller decides when to ask (it counts the launches itself), so the count is not kept across launches.
     */
    @Override
    public void show() {
        sessionCount++;
        if (sessionCount == builder.session) {
            super.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(20);
        rootLayout.setPadding(padding, padding, padding, padding);

        ratingLayout = makeRatingLayout();
        formLayout = makeFormLayout();
        formLayout.setVisibility(View.GONE);

        rootLayout.addView(ratingLayout);
        rootLayout.addView(formLayout);
        setContentView(rootLayout);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyRatingDismiss();
            }
        });
    }

    private LinearLayout makeRatingLayout() {
        LinearLayout layout = makeColumn();

        layout.addView(makeTitle(builder.title));

        RatingBar ratingBar = new RatingBar(getContext());
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setIsIndicator(false);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    onRatingSelected(rating);
                }
            }
        });
        LinearLayout.LayoutParams ratingBarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ratingBarParams.gravity = Gravity.CENTER_HORIZONTAL;
        ratingBarParams.topMargin = dp(16);
        ratingBarParams.bottomMargin = dp(16);
        layout.addView(ratingBar, ratingBarParams);

        Button negativeButton = makeButton(builder.negativeButtonText);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button positiveButton = makeButton(builder.positiveButtonText);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                notifyRatingDismiss();
            }
        });
        layout.addView(makeButtonRow(negativeButton, positiveButton));

        return layout;
    }

    private LinearLayout makeFormLayout() {
        LinearLayout layout = makeColumn();

        layout.addView(makeTitle(builder.formTitle));

        feedbackEditText = new EditText(getContext());
        feedbackEditText.setHint(builder.formHint);
        feedbackEditText.setMinLines(3);
        feedbackEditText.setGravity(Gravity.TOP | Gravity.START);
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.topMargin = dp(16);
        editTextParams.bottomMargin = dp(16);
        layout.addView(feedbackEditText, editTextParams);

        Button cancelButton = makeButton(builder.formCancelText);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button submitButton = makeButton(builder.formSubmitText);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback = feedbackEditText.getText().toString().trim();
                if (builder.ratingDialogFormListener != null) {
                    builder.ratingDialogFormListener.onFormSubmitted(feedback);
                }
                dismiss();
            }
        });
        layout.addView(makeButtonRow(cancelButton, submitButton));

        return layout;
    }

    private void onRatingSelected(float rating) {
        boolean thresholdCleared = rating >= builder.threshold;

        if (builder.ratingThresholdClearedListener != null) {
            builder.ratingThresholdClearedListener.onThresholdCleared(this, rating, thresholdCleared);
        }
        if (builder.ratingDialogListener != null) {
            builder.ratingDialogListener.onRatingSelected(rating, thresholdCleared);
        }

        if (!thresholdCleared) {
            ratingLayout.setVisibility(View.GONE);
            formLayout.setVisibility(View.VISIBLE);
        }
    }

    private void notifyRatingDismiss() {
        if (builder.ratingDismissListener != null) {
            builder.ratingDismissListener.onRatingDismissListener();
        }
    }

    private LinearLayout makeColumn() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView makeTitle(String text) {
        TextView titleView = new TextView(getContext());
        titleView.setText(text);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        return titleView;
    }

    private Button makeButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        return button;
    }

    private LinearLayout makeButtonRow(Button leftButton, Button rightButton) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.END);
        row.addView(leftButton);
        row.addView(rightButton);
        return row;
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    public static class Builder {

        public interface RatingDismissListener {
            void onRatingDismissListener();
        }

        public interface RatingThresholdClearedListener {
            void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared);
        }

        public interface RatingDialogListener {
            void onRatingSelected(float rating, boolean thresholdCleared);
        }

        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }

        private final Context context;

        private float threshold;
        private int session = 1;
        private String title;
        private String positiveButtonText;
        private String negativeButtonText;
        private String formTitle;
        private String formHint;
        private String formSubmitText;
        private String formCancelText;

        private RatingDismissListener ratingDismissListener;
        private RatingThresholdClearedListener ratingThresholdClearedListener;
        private RatingDialogListener ratingDialogListener;
        private RatingDialogFormListener ratingDialogFormListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder positiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        public Builder negativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public Builder formTitle(String formTitle) {
            this.formTitle = formTitle;
            return this;
        }

        public Builder formHint(String formHint) {
            this.formHint = formHint;
            return this;
        }

        public Builder formSubmitText(String formSubmitText) {
            this.formSubmitText = formSubmitText;
            return this;
        }

        public Builder formCancelText(String formCancelText) {
            this.formCancelText = formCancelText;
            return this;
        }

        public Builder onRatingDismiss(RatingDismissListener ratingDismissListener) {
            this.ratingDismissListener = ratingDismissListener;
            return this;
        }

        public Builder onThresholdCleared(RatingThresholdClearedListener ratingThresholdClearedListener) {
            this.ratingThresholdClearedListener = ratingThresholdClearedListener;
            return this;
        }

        public Builder onRatingChanged(RatingDialogListener ratingDialogListener) {
            this.ratingDialogListener = ratingDialogListener;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener ratingDialogFormListener) {
            this.ratingDialogFormListener = ratingDialogFormListener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(context, this);
        }
    }
}
