/*
 * Builds a dialog where the reader picks a target language and, for two-page layouts, which page
 * to translate. It then opens the matching translation page of the flipbook through Google
 * Translate in a Custom Tab. The spinner listener records the chosen index, and the positive
 * button later uses it to look up the language code. Page numbers come from the displayed
 * PageCells, and the radio choice picks a single page or the spread's shared page. The dialog is
 * created in the constructor and shown with show().
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

import java.util.ArrayList;

public class TranslationDialog implements AdapterView.OnItemSelectedListener {

    /**
     * Built once in the constructor; show() relies on it already existing.
     */
    private AlertDialog dialog;

    public void show() {
        dialog.show();
    }

    /**
     * Index into the spinner's options, reused as the index into the translationCodes array, so
     * both arrays must list the languages in the same order.
     */
    private int indexOfTranslateItem;
    private final BookInfo bookinfo;

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        indexOfTranslateItem = i;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Falls back to the first language.
        indexOfTranslateItem = 0;
    }

    public TranslationDialog(final Activity a, final BookInfo bookinfo, final int numPages, final PageCell[] cells) {
        AlertDialog.Builder dialogConstructor = new AlertDialog.Builder(a);
        LayoutInflater i = a.getLayoutInflater();

        this.bookinfo = bookinfo;

        // Inflate the layout for the dialog window
        final View view = i.inflate(R.layout.translate_dialog, null);

        final RadioGroup group = (RadioGroup) view.findViewById(R.id.translateOptionGroup);
        // With one page per screen there is no left, right or spread choice to make.
        if (numPages == 1) group.setVisibility(View.GONE);

        // Setup the spinner for selecting language
        Spinner s = (Spinner) view.findViewById(R.id.translateLangaugeSpinner);

        // Set listener, for getting back the code of the selected language
        s.setOnItemSelectedListener(this);


        ArrayAdapter adapter = ArrayAdapter.createFromResource(a, R.array.translationOptions, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        s.setAdapter(adapter);
        // Starts on the first language so indexOfTranslateItem matches the spinner before the user
        // changes it.
        s.setSelection(0);

        dialogConstructor.setView(view)
                // Add action buttons
                .setPositiveButton(FlipbookTranslations.getInstance().getFeatures().translate.title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Get the code for selected language
                        String[] codes =  a.getResources().getStringArray(R.array.translationCodes);
                        String languageCode = codes[indexOfTranslateItem];

                        // Get indices of the pages shown in the reader
                        ArrayList<Integer> pageNumbers = new ArrayList<Integer>();
                        // Collects each cell's last page number in cell order; index 0 is treated
                        // as the left page and index 1 as the right.
                        for (PageCell c : cells) {
                            int n = c.getLastPageNumber();
                            pageNumbers.add(n);
                        }

                        String url;
                        if (numPages == 1) {
                            int i = pageNumbers.get(0);
                            url = bookinfo.getFlipbookFilesUrl()+"pages/translate/"+i+".html";
                        } else {
                            int checkedRadioButtonId = group.getCheckedRadioButtonId();
                            // Spread mode example: when the first collected number is 5, even
                            // becomes 6 and the URL ends in pages/translate/6a.html; when it is 4,
                            // even stays 4.
                            if (checkedRadioButtonId == R.id.radioDouble) {
                                if (pageNumbers.size() > 1) {
                                    // A two-page spread uses one translation page,
                                    // named after the even page number of the spread.
                                    int even = 0;
                                    if (pageNumbers.get(0)%2 == 0) {
                                        even = pageNumbers.get(0);
                                    } else {
                                        even = pageNumbers.get(0)+1;
                                    }

                                    url = bookinfo.getFlipbookFilesUrl()+"pages/translate/"+even+"a.html";
                                } else {
                                    // Only one page is shown
                                    int i = pageNumbers.get(0);
                                    url = bookinfo.getFlipbookFilesUrl()+"pages/translate/"+i+"a.html";
                                }
                            } else if (checkedRadioButtonId == R.id.radioLeft) {
                                int i = pageNumbers.get(0);
                                url = bookinfo.getFlipbookFilesUrl()+"pages/translate/"+i+".html";
                            } else {
                                // Right
                                int i = pageNumbers.get(1);
                                // The right page needs at least two cells, since it reads the
                                // second collected number.
                                url = bookinfo.getFlipbookFilesUrl()+"pages/translate/"+i+".html";
                            }
                        }

                        // The page URL becomes the u parameter, with the source language
                        // auto-detected and the target set to the chosen code.
                        String g = generateUrlForTranslationPage(url, languageCode);

                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        // The Custom Tab toolbar takes the feature panel background color.
                        int col = bookinfo.getFeaturePanelBackgroundColor();
                        builder.setToolbarColor(col);
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(a, Uri.parse(g));
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        dialog = dialogConstructor.create();
    }

    /**
     * Wraps a page URL in a Google Translate link with automatic source detection and the given
     * target language; the page URL is appended as it is.
     */
    private String generateUrlForTranslationPage(String url, String lang) {
        return "http://translate.google.com/translate?sl=auto&tl="+lang+"&u="+url;
    }


}
