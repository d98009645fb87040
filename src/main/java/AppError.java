/**
 * This class represents an exception class used in project.
 */
public class AppError extends Error {

  /**
   * Default constructor.
   */
  public AppError() {
    super("");
  }

  /**
   * Constructor.
   *
   * @param message the display error message
   */
  public AppError(String message) {
    super(message);
  }
}
