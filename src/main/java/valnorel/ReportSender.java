package valnorel;

/**
 * This interface is used to transmit the error reports.
 *
 */
public interface ReportSender {

  /**
   * @param report The report containing the error data
   * @return true if the report was successfully submitted, in which case the stored
   * report file is deleted. Otherwise this method should return false
   */
  boolean submitReport(final String report);
}
