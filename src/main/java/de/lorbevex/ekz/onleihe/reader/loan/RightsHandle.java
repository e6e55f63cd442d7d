/*
 * Holds a native rights handle id and four access/refresh token pairs. Clearing nulls the token
 * strings, and releasing frees the handle once through RMSDK_API; finalize does both.
 */
package de.lorbevex.ekz.onleihe.reader.loan;

import de.lorbevex.ekz.onleihe.reader.rmsdk.RMSDK_API;

public class RightsHandle {
	public class LicenseTokens
	{
		public String accessToken;
		public String refreshToken;
	}
	
    private long          rightsId;
    private LicenseTokens firstTokens;
    private LicenseTokens secondTokens;
    private LicenseTokens thirdTokens;
    private LicenseTokens fourthTokens;
    
    public void releaseRights()
    {
    	// Zero means no handle is held, and resetting to zero makes repeated calls release only
    	// once.
    	if(rightsId!=0)
    	{
		    RMSDK_API.rights_release(rightsId);
		    rightsId = 0;
    	}
    }
    
    public void clearTokens(LicenseTokens tokens)
    {
    	// Null pairs are allowed and ignored.
    	if(tokens==null)
    		return;
    	tokens.accessToken = null;
    	tokens.refreshToken = null;
    }
    
    public void clearAll()
    {
        clearTokens(firstTokens);
        clearTokens(secondTokens);
        clearTokens(thirdTokens);
        clearTokens(fourthTokens);
    }
    
    @Override
    protected void finalize()
    {
    	// Tokens are cleared before the handle is released.
    	clearAll();
    	releaseRights();
    }
}
