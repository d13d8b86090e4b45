package valnorel;

/**
 * Each instance gets its own read array.
 */
public class ReadBuffer {
  
  /**
   * The data buffer. The default size is 1kB.
   */
  byte[] buffer;

  {
    this.buffer = new byte[1024];
  }
} /* End of class ReadBuffer */
