/*
 * Shows a dialog with an editable file name. On OK it builds a SaveResult from the arguments and
 * the typed text and hands it to the callback. show packs the inputs into the fragment's arguments
 * and stores the callback in a field, and onCreateDialog reads them back.
 */
package save;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.videomerger.R;

import java.io.File;

/**
 * Asks for the output name. The file goes to the public Movies folder, in folder/subFolder, as
 * name.ext; an empty name keeps the offered one.
 */
public class SaveDialog extends DialogFragment {

    public interface Callback {
        void onSaved(SaveResult result);
    }

    private Callback callback;

    /**
     * length is carried into SaveResult.length unchanged.
     */
    public static void show(FragmentManager manager, String folder, String subFolder, String defaultName, String ext,
                            int length, Callback callback) {
        Bundle args = new Bundle();
        args.putString("folder", folder);
        args.putString("subFolder", subFolder);
        args.putString("name", defaultName);
        args.putString("ext", ext);
        args.putInt("length", length);
        SaveDialog dialog = new SaveDialog();
        dialog.setArguments(args);
        // The callback is kept only in this field, not in the arguments Bundle.
        dialog.callback = callback;
        dialog.show(manager, "SaveDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final EditText nameView = new EditText(getActivity());
        nameView.setSingleLine();
        nameView.setText(args.getString("name"));
        // Selecting the offered name lets typing replace it outright.
        nameView.selectAll();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save_dialog_title)
                .setView(nameView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameView.getText().toString().trim();
                        SaveResult result = new SaveResult();
                        result.folder = args.getString("folder");
                        // The text is trimmed first, so a name made only of spaces also keeps the
                        // offered one.
                        result.name = TextUtils.isEmpty(name) ? args.getString("name") : name;
                        result.length = args.getInt("length");
                        // Folders are not created here. E.g. folder Out, subFolder Merged, name
                        // clip and ext mp4 give .../Movies/Out/Merged/clip.mp4.
                        File dir = new File(new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES), result.folder), args.getString("subFolder"));
                        result.path = new File(dir, result.name + "." + args.getString("ext")).getAbsolutePath();
                        callback.onSaved(result);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
