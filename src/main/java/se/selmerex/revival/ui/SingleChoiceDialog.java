/*
 * Builds a single-choice list dialog from arguments packed by createInstance and reports the
 * chosen index, together with the fragment's tag, to the hosting activity when that activity
 * implements OnClickListener.
 */
package se.selmerex.revival.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import se.selmerex.revival.ResourceLocator;

public class SingleChoiceDialog extends DialogFragment {
    private static final String TITLE = "singlechoice.title";
    private static final String ITEMS = "singlechoice.items";
    private static final String CHECKED = "singlechoice.checked";

    /**
     * Title, items and checked index travel in the fragment arguments, so they are still there
     * when the dialog fragment is recreated.
     */
    public static SingleChoiceDialog createInstance(String title, String[] items, int checked) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();

        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putStringArray(ITEMS, items);
        bundle.putInt(CHECKED, checked);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle bundle = getArguments();

        // Without arguments no dialog is built and null is returned.
        if (bundle == null) {
            return null;
        }

        String title = bundle.getString(TITLE);
        String items[] = bundle.getStringArray(ITEMS);
        int checked = bundle.getInt(CHECKED);

        builder.setTitle(title);
        builder.setIcon(ResourceLocator.drawable.get(getActivity(), "snowflake"));
        // Any tap picks that item and closes the dialog; the tag given when the dialog was shown
        // lets one activity tell several such dialogs apart.
        builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                FragmentActivity activity = getActivity();

                if (activity instanceof OnClickListener) {
                    ((OnClickListener) activity).onClick(whichButton, getTag());
                }

                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Implemented by an activity that wants the chosen index and the dialog's tag.
     */
    public interface OnClickListener {
        void onClick(int which, String tag);
    }
}
