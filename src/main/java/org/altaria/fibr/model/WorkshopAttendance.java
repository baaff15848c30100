/*
 * Holds one workshop attendance record as plain fields with getters and setters that do no checks.
 * StaticUtils.exchangeData uploads a record's serverID as farmer_id, localID as local_id,
 * workshopID, location, timeStamp and logType; farmerName, image, workshopName and id are not part
 * of that upload.
 */
package org.altaria.fibr.model;

public class WorkshopAttendance {
    int id;
    String farmerName;
    String localID;
    String serverID;
    /**
     * 0 while the row is not yet sent and 1 once it is, as StaticUtils.getDataSyncStatusOfFarmer
     * reads it; that method returns -1 for any other value.
     */
    int status;
    String image;
    String workshopID;
    String workshopName;
    String location;
    /**
     * Sent as time_stamp exactly as stored; nothing here checks its form.
     */
    String timeStamp;
    String logType;

    public WorkshopAttendance() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFarmerName() {
        return farmerName;
    }

    public void setFarmerName(String farmerName) {
        this.farmerName = farmerName;
    }

    public String getLocalID() {
        return localID;
    }

    public void setLocalID(String localID) {
        this.localID = localID;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getWorkshopID() {
        return workshopID;
    }

    public void setWorkshopID(String workshopID) {
        this.workshopID = workshopID;
    }

    public String getWorkshopName() {
        return workshopName;
    }

    public void setWorkshopName(String workshopName) {
        this.workshopName = workshopName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }
}
