/*
 * Deletes one call recording file, chosen by its position in the shared name list. The list and
 * its adapter are updated only if the file was actually removed.
 */
package valnorel;

import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.List;

public class DeleteCallRecordDialog extends BaseDialogFragment implements DialogHelper.DialogButtonListener {

    private List<String> recordNames;
    private ArrayAdapter adapter;
    private int position;
    private File recordDir;

    public DeleteCallRecordDialog (List<String> recordNames, ArrayAdapter adapter, int position, File recordDir){
        this.recordNames = recordNames;
        this.adapter = adapter;
        this.position = position;
        this.recordDir = recordDir;

        tag = "DeleteCallRecordItemFragment";
    }

    @Override
    public void onPositiveButton(View view, Dialog dialog) {
        super.onPositiveButton(view, dialog);

        // position must be a valid index into recordNames; the path is the record directory, a
        // slash, then that name.
        File file = new File (recordDir + "/" + recordNames.get(position));
        boolean success = file.delete();
        // On failure the list and adapter are left as they were, so the item stays on screen.
        if (success) {
            recordNames.remove(position);
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

}
