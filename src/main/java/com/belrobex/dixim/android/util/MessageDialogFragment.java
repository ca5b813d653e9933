/*
 * An alert dialog fragment configured through public fields set before it is shown: a title, a
 * message, an optional custom view and up to three buttons. Button clicks and cancelling set
 * private flags. When the fragment's view is destroyed, those flags choose which Runnable to run,
 * and onFinallyDismiss runs after it. Pausing the fragment cancels a dialog that is showing, so
 * leaving the screen counts as cancelling.
 */
package com.belrobex.dixim.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

public class MessageDialogFragment extends DialogFragment {
    /**
     * Text and view fields are read only in onCreateDialog, and the Runnables when the view is
     * destroyed, so all of them must be assigned before the dialog is created.
     */
    public View customView = null;
    public String title = null;
    public CharSequence message = null;
    public String positiveText = null;
    public String neutralText = null;
    public String negativeText = null;
    public Runnable onDefaultDismiss = null;
    public Runnable onNeutralDismiss = null;
    public Runnable onNegativeDismiss = null;
    public Runnable onCancelDismiss = null;
    public Runnable onFinallyDismiss = null;
    public boolean hideTitle = false;

    private boolean neutralClicked = false;
    private boolean negativeClicked = false;
    private boolean cancelled = false;

    /**
     * A positive click is inferred from none of the other three flags being set, so this is also
     * true before any button has been pressed.
     */
    public boolean isPositiveClick() {
        return !cancelled && !negativeClicked && !neutralClicked;
    }

    public boolean isNeutralClicked() {
        return neutralClicked;
    }

    public boolean isNegativeClicked() {
        return negativeClicked;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    protected AlertDialog.Builder createBuilder() {
        return new AlertDialog.Builder(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createBuilder();

        if (customView != null) {
            builder.setView(customView);
        }

        if (!hideTitle) {
            // A null or blank title falls back to the application label; hideTitle skips the title
            // entirely.
            String ttl = (title == null) ? "" : title.trim();
            if (ttl.length() <= 0) {
                PackageManager packageManager = getActivity().getPackageManager();
                ttl = (String) getActivity().getApplicationInfo().loadLabel(packageManager);
            }
            builder.setTitle(ttl);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        // The positive button is always added, and blank or null text becomes the platform's OK
        // string.
        String pos = (positiveText == null) ? "" : positiveText.trim();
        if (pos.length() <= 0) pos = getString(android.R.string.ok);
        builder.setPositiveButton(pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive handler sets no flag, because isPositiveClick and onDestroyView
                // treat "no flag set" as positive.
                MessageDialogFragment.this.onDismiss(dialog);
            }
        });

        // The neutral button is added only when its text is not blank, and null or whitespace-only
        // text leaves it out.
        if (neutralText != null) {
            String neu = neutralText.trim();
            if (neu.length() > 0) {
                builder.setNeutralButton(neu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageDialogFragment.this.onDismiss(dialog);
                        neutralClicked = true;
                    }
                });
            }
        }

        if (negativeText != null) {
            String neg = negativeText.trim();
            if (neg.length() > 0) {
                builder.setNegativeButton(neg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageDialogFragment.this.onDismiss(dialog);
                        negativeClicked = true;
                    }
                });
            }
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Recorded first so that onDestroyView sees the cancel when it chooses which Runnable to
        // run.
        cancelled = true;
        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A cancel falls back to onNegativeDismiss when onCancelDismiss is null, so a caller can
        // treat cancelling as negative by setting only that one.
        if (cancelled) {
            if (onCancelDismiss != null) {
                onCancelDismiss.run();
            } else if (onNegativeDismiss != null) {
                onNegativeDismiss.run();
            }
        } else if (negativeClicked) {
            if (onNegativeDismiss != null) {
                onNegativeDismiss.run();
            }
        } else if (neutralClicked) {
            if (onNeutralDismiss != null) {
                onNeutralDismiss.run();
            }
        } else {
            if (onDefaultDismiss != null) {
                onDefaultDismiss.run();
            }
        }

        // Runs last in every case, after whichever flag-specific Runnable was chosen, even when
        // that one was null.
        if (onFinallyDismiss != null) {
            onFinallyDismiss.run();
        }
    }

    @Override
    public void onPause() {
        // Cancelling here goes through onCancel, so a dialog closed by pausing ends with the
        // cancel callbacks.
        Dialog dialog = getDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        super.onPause();
    }

    public void showIn(FragmentManager manager) {
        // The concrete class name is used as the fragment tag.
        show(manager, getClass().getName());
    }
}
