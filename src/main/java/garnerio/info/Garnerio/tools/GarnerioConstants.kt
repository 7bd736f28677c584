/*
 * Shared compile-time keys and numbers: fragment tags, extra and result key names, request codes,
 * data field names, page keys, thresholds, base page locations and guide action prefixes.
 */
package garnerio.info.Garnerio.tools

/**
 * Tags naming each screen fragment; each value is distinct.
 */
const val TAG_FRAGMENT_HOME = "tag_frag_home"
const val TAG_FRAGMENT_DASHBOARD = "tag_frag_dashboard"
const val TAG_FRAGMENT_GUIDE = "tag_frag_guide"
const val TAG_FRAGMENT_CHART = "tag_frag_chart"
const val TAG_FRAGMENT_REPORTS = "tag_frag_reports"
const val TAG_FRAGMENT_ALERTS = "tag_frag_alerts"
const val TAG_FRAGMENT_SETTINGS = "tag_frag_settings"
const val TAG_FRAGMENT_MENU = "tag_frag_menu"

/**
 * Report field key names; REPORT_FIELD_ID holds the same text as EXTRA_REPORT_ID.
 */
const val REPORT_FIELD_ID = "reportID"
const val RERORT_FIELD_DATE = "date"

/**
 * Request code and result keys for the time picker exchange; the key texts match the alert actions
 * result keys further down.
 */
const val ACTIVITY_TIMEPICKER_REQUEST_CODE = 10001
const val ACTIVITY_TIMEPICKER_RESULT_FIELD = "resultField"
const val ACTIVITY_TIMEPICKER_RESULT_VALUE = "resultValue"

/**
 * Extra key names; EXTRA_ALERT_TYPE holds the same text as ALERT_FIELD_TYPE.
 */
const val EXTRA_ALERT_ID = "alertID"
const val EXTRA_ALERT_TYPE = "type"
const val EXTRA_ALERT_START_TIME = "startTime"
const val EXTRA_ALERT_END_TIME = "endTime"
const val EXTRA_ALERT_START_NO_ALERT_TIME = "startNoAlertTime"
const val EXTRA_ALERT_END_NO_ALERT_TIME = "endNoAlertTime"
const val EXTRA_ALERT_AWAKENING_TIME = "awakeningTime"
const val EXTRA_ALERT_BITE_TIME = "biteAlertTime"
const val EXTRA_ALERT_REPORT_TIME = "reportAlertTime"
const val EXTRA_ALERT_FREQUENCY = "frequency"
const val EXTRA_HTML_PAGE_URL = "page"
const val EXTRA_HTML_PAGE_TITLE = "pageTitle"
const val EXTRA_REPORT_DAY_TYPE = "dayPressure"
const val EXTRA_PAGE_TITLE = "titleView"
const val EXTRA_PAGE_DATA = "dataField"
const val EXTRA_SESSION_ID = "sessionID"
const val EXTRA_SESSION_DURATION = "duration"
const val EXTRA_REPORT_ID = "reportID"
const val EXTRA_ALLOW_DATA_INPUT = "allowDataInput"
const val EXTRA_PAIN_ZONE_ID = "painZone"
const val EXTRA_PAIN_ZONE_INTENSITY = "painIntensity"
const val EXTRA_SCHEDULER_REQUEST_CODE = "requestCode"

/**
 * Layout extra values; the modal and alert modal constants share the text modal.
 */
const val EXTRA_SETTINGS_MODAL_LAYUOT = "modal"
const val EXTRA_SETTINGS_SIMPLE_LAYOUT = "simple"
const val EXTRA_SETTINGS_ALERT_MODAL_LAYOUT = "modal"

const val ACTIVITY_ALERT_ACTION_REQUEST_CODE = 20001
const val LOGIN_ACTIVITY_ACTION_REQUEST_CODE = 40001
const val PAIN_ZONES_ACTIVITY_ACTION_REQUEST_CODE = 50001
const val PAIN_LIST_ACTIVITY_ACTION_REQUEST_CODE = 60001
const val ACTIVITY_ALERT_SOUND_ACTION_REQUEST_CODE = 40001
const val ACTIVITY_GUIDE_ACTION_REQUEST_CODE = 30001
const val ACTIVITY_GUIDE_ACTION_SETTINGS_REQUEST_CODE = 50001

const val ACTIVITY_ALERT_ACTIONS_RESULT_FIELD = "resultField"
const val ACTIVITY_ALERT_ACTIONS_RESULT_VALUE = "resultValue"

const val ADMOB_APP_ID = "YOUR_ADMOB_APP_ID"

const val ALERT_FIELD_TYPE = "type"

/**
 * Names of the five condition fields recorded for bruxism data.
 */
const val BRUXISM_DATA_FIELD_TEETH_CONTACT = "teethContact"
const val BRUXISM_DATA_FIELD_TEETH_GRINDING = "teethGrinding"
const val BRUXISM_DATA_FIELD_TEETH_CLENCHED = "teethClenched"
const val BRUXISM_DATA_FIELD_MUSCLE_TENSION = "muscleTension"
const val BRUXISM_DATA_FIELD_RELAXED = "relaxed"

const val BRUXISM_DATA_FIELD_HAS_PAIN = "hasPain"
const val BRUXISM_DATA_FIELD_PAIN_ZONES = "painZones"
const val BRUXISM_DATA_FIELD_PAIN_ID = "painID"

/**
 * Page keys for the same five conditions, in the same order as the field names above.
 */
const val BRUXISM_DATA_URL_TEETH_CONTACT = "conditions-teeth-contact"
const val BRUXISM_DATA_URL_TEETH_GRINDING = "conditions-teeth-grinding"
const val BRUXISM_DATA_URL_TEETH_CLENCHED = "conditions-teeth-clenching"
const val BRUXISM_DATA_URL_MUSCLE_TENSION = "conditions-muscle-tension"
const val BRUXISM_DATA_URL_RELAXED = "conditions-relaxed"


/**
 * 600000 ms is ten minutes, and both reply thresholds share this value.
 */
const val TRASHOLD_ALERT_REPLEY_TIME_MS = 600000
const val TRASHOLD_RESEARCH_ALERT_REPLEY_TIME_MS = 600000
/**
 * Data point thresholds: 60 as a percentage and 12 as a count; the report threshold is a count of
 * 7 days.
 */
const val TRASHOLD_DATA_POINTS_PERCENT = 60
const val TRASHOLD_DATA_POINTS = 12
const val TRASHOLD_REPORT_DAYS = 7

/**
 * Base page locations, both local asset folders and their remote counterparts, each ending with a
 * slash.
 */
const val HTML_ASSETS_DIR = "file:///android_asset/html/"
const val HTML_RESEARCH_ASSETS_DIR = "file:///android_asset/html_research/"
const val REMOTE_HTML_ASSETS_DIR = "https://www.app-site.example/guide/android/advanced/html/"
const val REMOTE_HTML_RESEARCH_ASSETS_DIR = "https://www.app-site.example/guide/android/research/html/"
/**
 * Guide action prefixes, each ending with a colon.
 */
const val GUIDE_ACTION_GLOBAL_SETTINGS = "globalSettings:"
const val GUIDE_ACTION_SETTINGS_DAILY = "garnerioSettingAlertDiurni:"
const val GUIDE_ACTION_SETTINGS_NIGTHLY = "garnerioSettingAlertNotturni:"
const val GUIDE_ACTION_SETTINGS_AWAKENING = "garnerioSettingAlertRisveglio:"
const val GUIDE_ACTION_SETTINGS_REPORT = "garnerioSettingReport:"
const val GUIDE_ACTION_NEXT = "next:"
const val GUIDE_ACTION_DONE = "done:"
