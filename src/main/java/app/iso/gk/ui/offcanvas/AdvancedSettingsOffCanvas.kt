package app.iso.gk.ui.offcanvas

/** Settings sheet that opens on the advanced page. */
class AdvancedSettingsOffCanvas : SettingsOffCanvas() {

    /**
     * Replaces the inherited page key so the sheet opens on the advanced page.
     */
    override val initialPage: String = "advanced"
}
