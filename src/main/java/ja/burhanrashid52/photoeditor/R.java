package ja.burhanrashid52.photoeditor;

public final class R {
  private R() {}

  public static final class attr {
    public static final int photo_src = 2130969678;

    private attr() {}
  }

  public static final class drawable {
    public static final int ic_remove = 2131231113;

    public static final int rounded_border_tv = 2131231324;

    private drawable() {}
  }

  public static final class id {
    public static final int frmBorder = 2131362289;

    public static final int imgPhotoEditorClose = 2131362343;

    public static final int imgPhotoEditorImage = 2131362344;

    public static final int tvPhotoEditorText = 2131362797;

    private id() {}
  }

  public static final class layout {
    public static final int view_photo_editor_image = 2131558594;

    public static final int view_photo_editor_text = 2131558595;

    private layout() {}
  }

  public static final class styleable {
    public static final int[] PhotoEditorView = { 2130969678 };

    public static final int PhotoEditorView_photo_src = 0;

    private styleable() {}
  }
}
