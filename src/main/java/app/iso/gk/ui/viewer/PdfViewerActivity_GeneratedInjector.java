/*
 * Declares the Dagger method that injects members into a PdfViewerActivity.
 */
package app.iso.gk.ui.viewer;

public interface PdfViewerActivity_GeneratedInjector {
  void injectPdfViewerActivity(PdfViewerActivity pdfViewerActivity);
}
