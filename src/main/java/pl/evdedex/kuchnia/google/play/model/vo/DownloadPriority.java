/*
 * Three download priorities, each carrying the lowercase text that toString returns.
 */
package pl.evdedex.kuchnia.google.play.model.vo;

public enum DownloadPriority
{
	LOW("low"),
	MEDIUM("medium"),
	HIGH("high");

	private final String  _priority;
	
	private DownloadPriority(String priority)
	{
		_priority = priority;
	}
	
    /**
     * Matches each constant's text ignoring case, so "HIGH" gives HIGH; null or unmatched text
     * such as "urgent" gives null rather than an exception.
     */
    public static DownloadPriority fromString(String str)
    {
    	if (str != null) 
    	{
	        for (DownloadPriority priority : DownloadPriority.values())
	        {
	            if (str.equalsIgnoreCase(priority.toString())) 
	                return priority;
	        }
    	}

        return null;
    }
    
    @Override
	public String toString() 
    {
        return this._priority;
    }
}
