package valnorel;

/**
 * Each value, turned to a string, is a JSON key in the collected report. The values run from 0 to
 * 15 and none is repeated, because a duplicate would let one field overwrite another. Changing a
 * value breaks reading of reports already stored or sent.
 */
public final class CrashReportConstants {
  /**
   * This field should hold an unique ID for a session.
   */
  static final int SESSION_TAG = 13;

  /**
   * The date where the user started using the app.
   */
  static final int SESSION_START_DATE = 7;

  /**
   * This field should contain the basic application state.
   */
  static final int APP_STATE = 12;

  /**
   * Time of the exception in milliseconds (based on {@link System#currentTimeMillis()}).
   */
  static final int EXCEPTION_TIME = 6;

  /**
   * The stacktrace hash of the exception for grouping report.
   */
  static final int EXCEPTION_ID = 9;

  /**
   * The stacktrace of the exception as string.
   */
  static final int EXCEPTION_STACKTRACE = 8;

  /**
   * The type of the phone that runs the app.
   */
  static final int PHONE_MODEL = 0;

  /**
   * The version of the OS that runs the app.
   */
  static final int ANDROID_VERSION = 1;

  /**
   * The numeric version of the OS.
   */
  static final int ANDROID_SDK = 2;

  /**
   * The android package containing the app.
   */
  static final int APP_PACKAGE = 3;

  /**
   * The version of the app that threw the exception.
   */
  static final int APP_VERSION_CODE = 4;

  /**
   * The readable version of the app that threw the exception.
   */
  static final int APP_VERSION_NAME = 5;

  /**
   * The internal telephony version to distinguish different device makes.
   */
  static final int PHONE_PRODUCT = 10;

  /**
   * The commercial name of the phone.
   */
  static final int PHONE_BRAND = 11;

  /**
   * The log file.
   */
  static final int APP_INTERNAL_LOGFILE = 14;

  /**
   * The library log file.
   */
  static final int LIB_INTERNAL_LOGFILE = 15;
}
