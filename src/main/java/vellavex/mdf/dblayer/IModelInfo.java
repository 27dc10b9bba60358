package vellavex.mdf.dblayer;

import java.io.Serializable;
import java.util.Date;

/**
 * Versions are ordered by compareModelVersion, which ignores UUID; a TreeSet of infos would merge
 * different models that share a version.
 */
public interface IModelInfo extends Serializable, Comparable<IModelInfo> {
  /**
   * Property keys, apparently for persisted version fields and date; changing them breaks stored
   * data that uses them.
   */
  String MINOR_VERSION = "MinorVersion";
  String MAJOR_VERSION = "MajorVersion";
  String DATE          = "date";

  /**
   * Returns the date and time of the model as string in the local time.
   * 
   * Shall no longer be used.
   */
  @Deprecated()
  public abstract String getDateAsString();

  /**
   * Returns the date and time of the model.
   * 
   * @return
   */
  public abstract Date getDate();

  public abstract String getDescription();

  public abstract String getName();

  public abstract String getUserName();

  /**
   * Returns the minor version of the model.
   * 
   * @return version
   */
  public abstract int getMinorVersion();

  /**
   * Returns the major version of the model.
   * 
   * @return version
   */
  public abstract int getMajorVersion();

  /**
   * Returns the rendered version.
   * 
   * @return
   */
  public abstract String getRenderedVersion();

  public abstract String getModelUUID();

  /**
   * 
   * @param b
   * @return
   */
  public abstract int compareModelVersion(IModelInfo b);
  
  /**
   * <p>
   * In order to achieve a "lightweight" link the SFB user may decide to place a custom human readable label on the file under version control.
   * The tag is expected to be a String that does not contain any spaces or any other special characters.
   * </p>
   * 
   * @return only letters or digits
   */
  public abstract String getTagName();
  
  /**
   * Implementations may ignore the value; BackupModelInfo does.
   */
  public abstract void setTagName(String value);
}
