package com.melbevan.ipp.applet.models;

import com.melbevan.ipp.applet.utils.AppletUtils;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileSystemView;

/**
 * This class models the drives installed on the client device.  On each refresh, the 
 * drive list is rebuilt, and the previous drive names are used to flag the
 * newly-added drives.
 * 
 * A subset of the drives can be loaded by name, status and sync footprint, and
 * then read by index.
 **/
 public class DriveModel
 {
	/**
	 * vDriveModel holds every drive from the last refresh. vReturnedDrives holds the subset picked
	 * by the last load call, and getIDrives and getODrive read only that subset.
	 */
	private Vector vDriveModel;  	//Vector containing the Drive objects
	/**
	 * Null until refreshDrives runs, so getIDrives and getODrive need a refresh first.
	 */
	private Vector vReturnedDrives;
	private String sSyncFootprintDirectory;
	/**
	 * Each '.' in the footprint directory setting becomes the platform separator. For example,
	 * "a.b" becomes "a/b" on Unix and "a\b" on Windows.
	 */
	public static final char LOCALPATH_SEPERATOR = '.';
	
        /**
         * Constructor
         */
        public DriveModel()
        {
            super();
            vDriveModel = new Vector();
        }
	
	/**
	 * This method rebuilds the drive model from all drives currently installed on the
	 * system.  First, the full list of drive locations is obtained.  Then, the
	 * FileSystemView object is used to get the localized drive description, and the
	 * status, sync footprint and new-drive flag are determined for each drive.
	 */
	public void refreshDrives()
	{
		AppletUtils.debug("Method Entry: DriveModel.refreshDrives");

		// The footprint directory must be set before any refresh.
		AppletUtils.assertCondition(sSyncFootprintDirectory != null, "Must first call setSSyncFootprintDirectory()");
		
		//Get the list of previous drive names which is used to determine which
		//drives are new in the new drive list
		Vector vDriveNames = getDriveNames();
		// The previous names are read before this clear. Read after it, the list would be empty
		// and every drive would be flagged new.
		vDriveModel.clear();
		
		//Get list of all drives on this system and properties for each.
		File[] aDrives = File.listRoots();

		//On the Apple Mac, there is only one root which has no metadata.  Instead, files
		//on physical drives are in the "/volumes" directory.
		if (aDrives.length == 1 && aDrives[0].getAbsolutePath().equals("/"))
		{
			// listFiles returns null when the directory is missing or unreadable. In that case the
			// single "/" root is kept as the only drive.
			File[] aVolumes = new File("/volumes/").listFiles();
			if (aVolumes != null)
			{
				aDrives = aVolumes;
			}
		}
		
		Drive oDrive = null;
		
		FileSystemView oFileSystemView = FileSystemView.getFileSystemView();
		
		// Every one of these is reassigned on each pass, so no value carries over from the
		// previous drive.
		String sDriveDescription = null;
		String sDriveStatus = null;
		boolean bSyncFootprint = false;
		boolean bNewDrive = false;
		
		//Convert drive location to localized system-specific representation
		String sLocalizedLogFileDirectory = getSSyncFootprintDirectory().replace(LOCALPATH_SEPERATOR, File.separator.charAt(0));
		File oLogFileDirectory = null;
		
		for(int i=0; i < aDrives.length; i++)
		{
			//Form the drive description - i.e. "Local Disk: /dev/drive1"
			if (aDrives[i].exists())
			{
				String sSystemTypeDescription = oFileSystemView.getSystemTypeDescription(aDrives[i]);
				String sSystemDisplayName = oFileSystemView.getSystemDisplayName(aDrives[i]);
				if (sSystemTypeDescription != null && sSystemTypeDescription.length() > 0)
				{
					// Example: type "Local Disk" and display name "C:" give "Local Disk: C:". An
					// empty type gives just "C:".
					sDriveDescription = sSystemTypeDescription + ": " + sSystemDisplayName;
				}
				else
				{
					sDriveDescription = sSystemDisplayName;
				}

				//Replace any disallowed characters (<,>,",',&) in the description with spaces
				sDriveDescription = sDriveDescription.replaceAll("[<>\"'&]", " ");
			}
			else
			{	
				// A root that does not exist keeps its raw path, and that path is not filtered for
				// the characters above.
				sDriveDescription = aDrives[i].toString();
			}
			
			//Determine the drive status
			if (aDrives[i].canRead() != true)
			{
				// Readability is tested first, so a drive that is neither readable nor writable
				// reports notReadable.
				sDriveStatus = Drive.DRIVE_STATUS_NOT_READABLE;
			}
			else if (aDrives[i].canWrite() != true)
			{
				sDriveStatus = Drive.DRIVE_STATUS_NOT_WRITABLE;
			}
			else
			{			
				sDriveStatus = Drive.DRIVE_STATUS_OK;
			}

			//Look for the sync footprint directory
			oLogFileDirectory = new File(aDrives[i], sLocalizedLogFileDirectory);
			// A plain file with the footprint name does not count. It must be a directory.
			if (oLogFileDirectory.exists() && oLogFileDirectory.isDirectory())
			{
				bSyncFootprint = true;				
			}		
			else
			{
				bSyncFootprint = false;
			}

			// Names match by exact path string, so a drive that reappears under a different root
			// path counts as new.
			bNewDrive = true;
			
			if (vDriveNames.contains(aDrives[i].toString()))
			{
				bNewDrive = false;
			}
			
			oDrive = new Drive(aDrives[i].toString(), sDriveDescription, sDriveStatus, bNewDrive, bSyncFootprint, aDrives[i]);
			vDriveModel.add(oDrive);
		}
		// Each refresh resets the loaded subset to all drives, and any earlier filter is dropped.
		vReturnedDrives = (Vector)vDriveModel.clone();
	
		AppletUtils.debug("Method Exit: DriveModel.refreshDrives");
	}
		
	/**
	 * This method gets all of the names of all of the drives currently in the model.
	 */
	private Vector getDriveNames()
	{
		AppletUtils.debug("Method Entry: DriveModel.getDriveNames");

		Vector vDriveNames = new Vector();
		
		for (int i = 0; i < vDriveModel.size(); i++)
		{
			vDriveNames.add(((Drive)vDriveModel.get(i)).getSDriveName());
		}

		AppletUtils.debug("Method Exit: DriveModel.getDriveNames");
		
		return vDriveNames;
	}
	
	/**
	 * This method gets all drives in the model.
	 * 
	 * @return	Vector	vector containing all drives.
	 */
	public Vector getAllDrives()
	{
		// Returns a shallow copy. Changing the returned vector leaves the model intact, but the
		// Drive objects are shared.
		return (Vector)vDriveModel.clone();
	}
	
	/**
	 * This method loads all installed drives regardless of their type.
	 */
	public void loadAllDrives()
	{
		vReturnedDrives = (Vector)vDriveModel.clone();
	}
	
	/**
	 * This method loads all drives with the specified drive name.
	 * 
	 * @param	sDriveName	name of the drive.
	 */
	public void loadDrivesByName(String sDriveName)
	{
		AppletUtils.debug("Method Entry: DriveModel.getDrivesByName");

		vReturnedDrives = new Vector();
		for (int i = 0; i < vDriveModel.size(); i++)
		{
			// The match is exact and case-sensitive. A null argument matches no drive.
			if (((Drive)vDriveModel.get(i)).getSDriveName().equals(sDriveName))
			{
				vReturnedDrives.add(vDriveModel.get(i));
			}
		}
		
		AppletUtils.debug("Method Exit: DriveModel.getDrivesByName");
	}

	/**
	 * This method loads all drives with the specified status.
	 * 
	 * @param	sDriveStatus			status of the drive; one of the Drive.DRIVE_STATUS_ constants.
	 */
	public void loadDrivesByStatus(String sDriveStatus)
	{
		AppletUtils.debug("Method Entry: DriveModel.getDrivesByStatus");

		vReturnedDrives = new Vector();
		for (int i = 0; i < vDriveModel.size(); i++)
		{
			// A null status matches no drive.
			if (((Drive)vDriveModel.get(i)).getSDriveStatus().equals(sDriveStatus))
			{
				vReturnedDrives.add(vDriveModel.get(i));
			}
		}
		
		AppletUtils.debug("Method Exit: DriveModel.getDrivesByStatus");
	}	

	/**
	 * This method loads all drives which do not have the specified status.
	 * 
	 * @param	sDriveStatus			status of the drive; one of the Drive.DRIVE_STATUS_ constants.
	 */
	public void loadDrivesByNotStatus(String sDriveStatus)
	{
		AppletUtils.debug("Method Entry: DriveModel.getDrivesByNotStatus");

		vReturnedDrives = new Vector();
		for (int i = 0; i < vDriveModel.size(); i++)
		{
			// A null status loads every drive.
			if (!((Drive)vDriveModel.get(i)).getSDriveStatus().equals(sDriveStatus))
			{
				vReturnedDrives.add(vDriveModel.get(i));
			}
		}
		
		AppletUtils.debug("Method Exit: DriveModel.getDrivesByNotStatus");
	}	

	/**
	 * This method loads all drives which have the specified status and sync footprint flag.
	 * 
	 * @param	sDriveStatus				status of the drive.
	 * @param	bSyncFootprint				sync footprint flag of the drive.
	 */
	public void loadDrivesByStatusAndSyncFootprint(String sDriveStatus, boolean bSyncFootprint)
	{
		AppletUtils.debug("Method Entry: DriveModel.loadDrivesByStatusAndSyncFootprint");

		vReturnedDrives = new Vector();
		for (int i = 0; i < vDriveModel.size(); i++)
		{
			if (((Drive)vDriveModel.get(i)).getSDriveStatus().equals(sDriveStatus) &&
				((Drive)vDriveModel.get(i)).getBSyncFootprint() == bSyncFootprint)
			{
				vReturnedDrives.add(vDriveModel.get(i));
			}
		}
		
		AppletUtils.debug("Method Exit: DriveModel.loadDrivesByStatusAndSyncFootprint");
	}	
	
	/**
	 * This method loads all drives which do not have both the specified status and sync footprint flag.
	 * 
	 * @param	sDriveStatus				status of the drive.
	 * @param	bSyncFootprint				sync footprint flag of the drive.
	 */
	public void loadDrivesByNotStatusAndSyncFootprint(String sDriveStatus, boolean bSyncFootprint)
	{
		AppletUtils.debug("Method Entry: DriveModel.loadDrivesByNotStatusAndSyncFootprint");

		vReturnedDrives = new Vector();
		for (int i = 0; i < vDriveModel.size(); i++)
		{
			// This is the complement of loadDrivesByStatusAndSyncFootprint. A drive is loaded when
			// either its status or its footprint flag differs.
			if (!((Drive)vDriveModel.get(i)).getSDriveStatus().equals(sDriveStatus) ||
				((Drive)vDriveModel.get(i)).getBSyncFootprint() != bSyncFootprint)
			{
				vReturnedDrives.add(vDriveModel.get(i));
			}
		}
		
		AppletUtils.debug("Method Exit: DriveModel.loadDrivesByNotStatusAndSyncFootprint");
	}
	
	/**
	 * This method returns the number of loaded drives.
	 */
	public int getIDrives()
	{
		return vReturnedDrives.size();
	}
	
	/**
	 * This method gets the loaded drive specified by index.
	 * 
	 * @param	iDriveNumber				index of the drive (0, 1, 2, ...).
	 */
	public Drive getODrive(int iDriveNumber)
	{
		// The index is into the loaded subset, not the full list. An index out of range throws
		// ArrayIndexOutOfBoundsException.
		return (Drive)vReturnedDrives.get(iDriveNumber);
	}
	
	/**
	 * This method gets the directory where the files related to the log file management are 
	 * stored on a drive.  This directory is used only for log file management purposes.
	 */
	public String getSSyncFootprintDirectory()
	{
		return sSyncFootprintDirectory;
	}
	
	/**
	 * This method sets the directory where the files related to the log file management are 
	 * stored on a drive.  This directory is used only for log file management purposes.
	 */
	public void setSSyncFootprintDirectory(String sSyncFootprintDirectory)
	{
		this.sSyncFootprintDirectory = sSyncFootprintDirectory;
	}
}
