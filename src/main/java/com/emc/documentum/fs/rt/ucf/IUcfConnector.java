package com.emc.documentum.fs.rt.ucf;

/**
 * These are the operations DownloadedUcfConnector forwards by reflection to a connector loaded
 * from the installer.
 */
interface IUcfConnector 
{
    /**
     * Returns UCF ID of the UCF connected to this instance of User Content Facilities 
     * 
     */
    public String getUcfId() throws UcfException;

    /**
     * Indicates whether this instance of User Content Facilities needs an update
     */
    public boolean updateRequired() throws UcfException;

    /**
     * Installs UCF on the machine where code is executed
     * 
     */
    public void install() throws UcfException;    
}
