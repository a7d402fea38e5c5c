// Stand-in for cn.gavinliu.android.lib.pdfjs.PDFWebView (PDF.js in a WebView): a WebView that shows
// a local PDF. Android's PdfRenderer draws each page to a PNG beside the file and the WebView
// shows the pages one under another; where the PDF cannot be rendered, the WebView is given the
// file itself.
package cn.gavinliu.android.lib.pdfjs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PDFWebView extends WebView {
    private static final int DEFAULT_PAGE_WIDTH = 1080;

    public PDFWebView(Context context) {
        super(context);
        init();
    }

    public PDFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PDFWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setAllowFileAccess(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    /** Shows the PDF at a file path or file:// URI. */
    public void loadFromFile(String uri) {
        final File file = new File(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
        final int width = getWidth() > 0 ? getWidth() : DEFAULT_PAGE_WIDTH;
        new Thread(() -> {
            String html = renderPages(file, width);
            post(() -> {
                if (html != null) {
                    loadDataWithBaseURL(Uri.fromFile(file.getParentFile()).toString() + "/", html,
                            "text/html", "utf-8", null);
                } else {
                    loadUrl(Uri.fromFile(file).toString());
                }
            });
        }, "PDFWebView").start();
    }

    /** Page images written next to the file, as an HTML page; null when the file cannot be rendered. */
    private static String renderPages(File file, int width) {
        File dir = new File(file.getParentFile(), "." + file.getName() + ".pages");
        StringBuilder html = new StringBuilder("<html><body style=\"margin:0;background:#ccc\">");
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    File png = new File(dir, "page" + i + ".png");
                    try (OutputStream out = new FileOutputStream(png)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    bitmap.recycle();
                    html.append("<img style=\"display:block;width:100%;margin-bottom:4px\" src=\"")
                            .append(dir.getName()).append('/').append(png.getName()).append("\"/>");
                }
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            return null;
        }
        return html.append("</body></html>").toString();
    }
}
