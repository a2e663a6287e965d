package com.evrelio.nativeapp.tdiflipbook.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

/**
 * Utility classes to display print dialog and initialize parameters.
 */
public class PrintDialog {
    private static final String TAG = "PrintDialog";
    // Dialog containing print form
    private AlertDialog dialog;
    // Callback called with the selected page range
    public interface PrintDialogCallback {
        /**
         * Both bounds are 1-based page numbers, as typed by the user.
         */
        void printPagesInRange(int pageFrom, int pageTo);
    }
    private PrintDialogCallback callback;

    /**
     * Constructor of print dialog
     *
     * @param activity The activity which calls the constructor
     * @param info BookInfo containing publication info
     * @param page Page which is default selected for list
     * @param callback Callback which is called when print is pressed
     */
    public PrintDialog(Activity activity, final BookInfo info, final int page, final PrintDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        this.callback = callback;

        View v = inflater.inflate(R.layout.print_selection_dialog, null);
        Button printOk = (Button) v.findViewById(R.id.printOk);
        Button printCancel = (Button) v.findViewById(R.id.printCancel);

        final EditText fromEt = (EditText) v.findViewById(R.id.fromPage);
        final EditText toEt = (EditText) v.findViewById(R.id.toPage);
        InputFilter[] filters = new InputFilter[1];
        // One filter is shared by both fields and limits each to 1 through the page count.
        filters[0]  = new InputFilterMinMax(1, info.getNumPages());
        fromEt.setFilters(filters);
        toEt.setFilters(filters);
        fromEt.setText("" + page);
        // Defaults to the current page and the next one, capped at the last page; page 10 of 10
        // gives 10 to 10.
        toEt.setText("" + Math.min(page + 1, info.getNumPages()));

        final LinearLayout selectionContainer = (LinearLayout) v.findViewById(R.id.selectionContainer);
        final RadioGroup rg = ((RadioGroup)v.findViewById(R.id.rangegroup));

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The id name is spelled this way in the layout.
                if(checkedId == R.id.currentOage){
                    // Show current page
                    selectionContainer.setVisibility(View.GONE);
                    fromEt.setText("" + page);
                    toEt.setText("" + Math.min(page + 1, info.getNumPages()));
                } else {
                    // Let user choose the page range
                    selectionContainer.setVisibility(View.VISIBLE);
                    // Switching to a custom range resets the fields to the whole book, for example
                    // 1 to 40 for a 40 page book.
                    fromEt.setText("1");
                    toEt.setText("" + info.getNumPages());
                }
            }
        });

        builder.setView(v);
        final AlertDialog printDialog = builder.create();

        /**
         * Click listeners
         */
        printOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pagePrintStart = fromEt.getText().toString();
                String pagePrintEnd   = toEt.getText().toString();

                // The callback is given the range as entered; from is not checked to be at most
                // to. The dialog stays open after printing.
                callback.printPagesInRange(Integer.parseInt(pagePrintStart), Integer.parseInt(pagePrintEnd));
            }
        });

        printCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        this.dialog = printDialog;
    }

    public void show() {
        dialog.show();
    }


    /**
     * Input filter which rejects edits whose resulting value is outside the given range
     */
    class InputFilterMinMax implements InputFilter {

        private int min, max;

        InputFilterMinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Example with max 40: typing "5" after "3" gives 35 and is accepted; after "4" it
                // gives 45 and is rejected. Deleting the last digit leaves "", which does not
                // parse and is rejected, so a field cannot be emptied by deleting. A rejected edit
                // keeps the text that it would have replaced.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source + dest.subSequence(dend, dest.length()));
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            return dest.subSequence(dstart, dend);
        }

        private boolean isInRange(int a, int b, int c) {
            // The bounds may be given in either order; the range is inclusive at both ends.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
}
