/*
 * Handles feature bar presses for the flipbook screen. Each press first closes the open panel and
 * pauses auto flip through the host's CallBack. It then opens a named panel, shares a link,
 * downloads the PDF, shows the translation dialog or starts printing. Printing runs in steps:
 * PrintDialog returns a page range, the pages become an HTML string of images, an off-screen
 * WebView loads that string, and its adapter goes to the PrintManager. A watchdog thread gives the
 * load three minutes. One progressDialog field is shared by all of these steps.
 */
package com.evrelio.nativeapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.dialogs.PrintDialog;
import com.evrelio.nativeapp.tdiflipbook.features.featurebar.FeaturePanelDelegate;
import com.evrelio.nativeapp.tdiflipbook.features.panels.TranslationDialog;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

import java.lang.ref.WeakReference;

public class FlipbookActivityPanelHelper implements FeaturePanelDelegate {

    private static final String TAG = "PanelHelper";

    /**
     * Replaces the book that later share, print, download and translate actions read.
     */
    public void setBookInfo(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
    }

    /**
     * Implemented by the host screen. It supplies the current page and the visible page cells, and
     * it opens or closes panels and controls auto flip.
     */
    public interface CallBack {
        void closePanel();

        void resumeAutoFlip();

        void openClippingTool();
        void openPanel(String panelName);
        int getCurrentPage();
        PageCell[] visiblePageCells();

        void pauseAutoFlip(BookInfo.Feature feature);
    }


    private WeakReference<FragmentActivity> activityWeakReference;
    private CallBack callBack;
    private BookInfo bookInfo;
    /**
     * Stays null until the first print. While it is showing, a second print request is refused and
     * shows the "unavailable" alert instead.
     */
    private ProgressDialog progressDialog;

    public FlipbookActivityPanelHelper(@NonNull FragmentActivity activity, @NonNull BookInfo bookInfo, @NonNull CallBack callback) {
        this.activityWeakReference = new WeakReference<>(activity);
        callBack = callback;
        this.bookInfo = bookInfo;
    }

    private FragmentActivity getActivity() {
        return activityWeakReference.get();
    }


    /**
     * The order matters: the current panel is closed and auto flip paused before any action runs.
     * Features that have no case here still get that close and pause.
     */
    @Override
    public void featureButtonPressedWithIntType(BookInfo.Feature feature) {

        // Crash report breadcrumb
        Crashlytics.log("Opening feature: " + feature.name());

        // Close the current panel
        callBack.closePanel();
        // Pause Autoflip
        callBack.pauseAutoFlip(feature);

        switch (feature) {
            case SHARING:
                openShareIntent();
                break;
            case THUMBNAILS:
                callBack.openPanel("thumbs");
                break;
            case CONTENTS:
                callBack.openPanel("contents");
                break;
            case PRINT:
                printPage();
                break;
            case SEARCH:
                callBack.openPanel("search");
                break;
            case BOOKMARKS:
                callBack.openPanel("bookmarks");
                break;
            case DOWNLOAD:
                initiatePdfDownload();
                break;
            // pauseAutoFlip has already run above for this press, so this case resumes auto flip
            // straight after the pause.
            case AUTO_FLIP:
                callBack.resumeAutoFlip();
                break;
            case CLIPPING_TOOL:
                callBack.openClippingTool();
                break;
            case TRANSLATE:
                promptTranslatePages();
                break;
            default:
                break;
        }

    }

    /**
     * Passes the visible cells together with their count. The cells are fetched from the host once
     * for each argument.
     */
    private void promptTranslatePages() {
        TranslationDialog dialog = new TranslationDialog(getActivity(), bookInfo, callBack.visiblePageCells().length, callBack.visiblePageCells());
        dialog.show();
    }

    /**
     * Asks first. The dialog is cancelable, and cancelling it does nothing.
     */
    private void initiatePdfDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Download PDF version?").setTitle("Download");
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Builds the PDF address from the bookinfo URL. For example,
                // ".../files/data/bookinfo.json" becomes ".../offline/download.pdf", and an XML
                // bookinfo URL or a V100 ".../data/issue.json" gets the same rewrite.
                String url = bookInfo.getBookinfoUrl().replace(bookInfo.getBookinfoUrl().contains("bookinfo.xml") ? "files/data/bookinfo.xml" : "files/data/bookinfo.json", "offline/download.pdf").replace("data/issue.json", "offline/download.pdf");
                // ACTION_VIEW hands the PDF address to whichever installed app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(intent);
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The dialog starts at the host's current page and reports back an inclusive page range.
     */
    private void printPage() {
        new PrintDialog(getActivity(), bookInfo, callBack.getCurrentPage(), new PrintDialog.PrintDialogCallback() {
            @Override
            public void printPagesInRange(int pageFrom, int pageTo) {
                // Printing needs the KitKat print framework and no print already in progress.
                // Either failure shows the same "unavailable" alert.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && (progressDialog == null || !progressDialog.isShowing())) {
                    // Indeterminate and not cancelable, so it stays up until the print step or the
                    // timeout dismisses it.
                    progressDialog = ProgressDialog.show(getActivity(), "Please wait", "Gathering pages", true, false);

                    StringBuilder htmlStr = new StringBuilder("<html><body>");
                    // The range is inclusive. For example, from 3 to 5 adds three full-width
                    // images for pages 3, 4 and 5. A range that matches no page gives an empty
                    // body.
                    for (Page page : bookInfo.getPages()) {
                        if (page.getPageNumber() >= pageFrom && page.getPageNumber() <= pageTo) {
                            htmlStr.append("<img width='100%' height='auto' src='" + page.getPrintFileUri() + "'/>");
                        }
                    }
                    htmlStr.append("</body></html>");

                    doWebViewPrint(htmlStr.toString());
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Printing is unavailable on your device").setTitle("Sorry");
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }).show();
    }

    /**
     * Does nothing when no book is set.
     */
    private void openShareIntent() {
        if (bookInfo != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String pageNumber = String.valueOf(callBack.getCurrentPage());
            // Builds the share link from the files URL. For example, ".../files/" (a V100 book's
            // own folder ".../") with current page 5 becomes ".../index.html?page=5".
            intent.putExtra(Intent.EXTRA_TEXT, bookInfo.getFlipbookFilesUrl().replace("files/", "") + "index.html?page=" + pageNumber);
            getActivity().startActivity(Intent.createChooser(intent, "Share this Publication"));
        }
    }

    /**
     * Building a WebView can throw NoClassDefFoundError when the WebView component is unavailable.
     * In that case the progress dialog is dismissed and the print is dropped.
     */
    private void doWebViewPrint(final String html) {
        WebView webView = null;
        try {
            webView = new WebView(getActivity());
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "Could not start webview", e);
        }

        if (webView == null) {
            progressDialog.dismiss();
            return;
        }

        webView.setWebViewClient(new WebViewClient() {

            // timeout stays true until the page finishes, and the watchdog thread reads it.
            // preventPrint is set by the watchdog, so that a late onPageFinished does not start a
            // second print after the timeout alert.
            boolean timeout = true;
            boolean preventPrint = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every URL itself.
                return false;
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                timeout = false;
                Log.i(TAG, "page finished loading " + url);

                // After a timeout the print is started from the alert's OK button instead.
                if (!preventPrint) {
                    progressDialog.setMessage("Starting print viewer");
                    createWebPrintJob(view);
                }
            }

            // Only logs. A failed image does not stop the print flow.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.i(TAG, "Error while generating print job, " + error.toString() + ". " + request.getUrl().toString());
                } else {
                    Log.i(TAG, "Error while generating print job, " + error.toString() + ". " + request.toString());
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start launches its own watchdog, which sleeps for the full three
                // minutes even when loading ends sooner.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Sleep for 3 minutes before declaring a timeout
                            Thread.sleep(3 * 60 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (timeout) {
                            // Timed out, stop loading.
                            preventPrint = true;
                            // The WebView and dialogs must be touched on the main thread, so the
                            // stop and the alert are posted to its looper.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.stopLoading();
                                    alertPrintTimeout(view);
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Shows the load percentage, for example "Generating print job 40%".
                progressDialog.setMessage("Generating print job " + newProgress + "%");
            }
        });
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage("Generating print job");
        }
        // With no base URL, the page is exactly the built HTML. Its images load from their src
        // URIs.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    }


    /**
     * The dismiss is wrapped because the dialog may no longer be attached. Pressing OK prints
     * whatever has loaded so far.
     */
    private void alertPrintTimeout(final WebView view) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Printing");
        alertDialog.setMessage("Print job timed out. Some pages may not print correctly.\n"
                + "Please consider printing less pages & ensure you have a working network connection");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                createWebPrintJob(view);
            }
        });
        alertDialog.show();
    }


    /**
     * On Lollipop and later the adapter gets the document name "Flipbook". The job name is the app
     * name plus " flipbook", with default print attributes. The progress dialog is dismissed at
     * the end whether or not a job was sent.
     */
    private void createWebPrintJob(WebView view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                printAdapter = view.createPrintDocumentAdapter("Flipbook");
            } else {
                printAdapter = view.createPrintDocumentAdapter();
            }

            if (printAdapter != null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage("Sending to print service");
                }
                String jobName = getActivity().getString(R.string.app_name) + " flipbook";
                if (printManager != null) {
                    printManager.print(jobName, printAdapter,
                            new PrintAttributes.Builder().build());
                }
            }
        }
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Could not dismiss, or determine state of progress dialog", ex);
        }
    }
}
