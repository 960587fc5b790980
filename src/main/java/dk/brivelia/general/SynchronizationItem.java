/*
 * Tracks a list's registration ID and title while accumulating its unsynced registration count and
 * estimated data size, both of which start at zero.
 */
package dk.brivelia.general;

public class SynchronizationItem
{
  private int registartionID;
  private int unsyncedRegistrationsCount = 0;
  private String listTitle;
  private long estimatedDataSize = 0;
 
  public int getRegistrationID()
  {
    return registartionID;
  }

  public String getListTitle()
  {
    return listTitle;
  }
  
  public long getEstimatedDataSize()
  {
    return estimatedDataSize;
  }

  public void setEstimatedDataSize(long estimatedDataSize)
  {
    this.estimatedDataSize = estimatedDataSize;
  }
  
  public int getUnsyncedRegistrationsCount()
  {
    return unsyncedRegistrationsCount;
  }
  
  public void incrementUnsyncedRegCount()
  {
    unsyncedRegistrationsCount++;
  }

  public SynchronizationItem(int registartionID, String listTitle)
  {
    this();
    this.registartionID = registartionID;
    this.listTitle = listTitle;
  }
  
  /**
   * Leaves the ID at 0 and the title null.
   */
  public SynchronizationItem()
  {
    
  }
  
  /**
   * Adds to the total instead of replacing it: appending 1200 and then 800 gives 2000, whereas
   * setEstimatedDataSize overwrites the total.
   */
  public void appendData(long dataSize)
  {
    this.estimatedDataSize += dataSize;
  }
}
