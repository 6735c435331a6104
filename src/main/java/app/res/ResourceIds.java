/*
 * Re-exports three view ids from the generated R class as constants usable under shorter names.
 */
package app.res;

import trbw.note_2b16.R;

public final class ResourceIds {
    public static final int adapterMultiMenuShow = R.id.s0_trbw_AdapterMulti_MenuShow;
    public static final int logsAdapterGrTitle = R.id.s0_trbw_LogsAdapter_GrTitle;
    public static final int logsParamEditLogsRowLy = R.id.s0_trbw_LogsParamEdit_LogsRowLy;
}
