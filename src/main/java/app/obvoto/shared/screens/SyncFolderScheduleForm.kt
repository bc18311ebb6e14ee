package app.obvoto.shared.screens

/**
 * Sync-folder schedule form state. Pure presentation: every edit is emitted
 * immediately through the callbacks; persistence lives in the caller.
 */
data class SyncFolderScheduleForm(
    /** True when the mapping passes the schedule filter. Controls render
     *  disabled when false. */
    val included: Boolean,
    /** Stored whole-hour override, or null to inherit. */
    val hours: Int?,
    /** Displayed/applied value when inheriting. */
    val defaultHours: Int,
    /** Configured sync interval. */
    val interval: Int,
    /** Label for the null option, e.g. `Inherited (2h)` or `Inherited (off)`. */
    val inheritLabel: String,
    /** Whether the schedule is enabled. */
    val enabled: Boolean,
    /** Emits the new enabled flag. */
    val onEnable: ((Boolean) -> Unit)?,
    /** Emits null (inherit) or the whole-hour count. */
    val onChangeHours: ((Int?) -> Unit)?,
    /** Whether this context shows its own interval micro-copy row. */
    val showInterval: Boolean = true,
    /**
     * Where the hint/interval micro-copy rows sit relative to the enable
     * row: true (the default) puts them above the switch, false puts them
     * below it.
     */
    val intervalFirst: Boolean = true,
    /** Note shown for the enable switch. */
    val enableNotice: String? = null,
    /** Shown before the interval row: why the schedule cannot apply yet. */
    val scheduleNotice: String? = null
)
