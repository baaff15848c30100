/*
 * Carries one farmer's record as plain fields. The fields are filled either all at once through
 * the twenty-argument constructor or one by one through setters after the empty constructor. No
 * method checks or links the values, so age and yearOfBirth, or cropId and cropName, can disagree
 * unless the caller keeps them in step.
 */
package org.altaria.fibr.model;

public class Farmer {
    /**
     * id and serverFarmerId are kept separately; nothing here fills one from the other.
     */
    int id;
    int serverFarmerId;
    /**
     * purchasingClerkId is stored as given; nothing here checks it.
     */
    int purchasingClerkId;
    String name;
    String phone;
    int age;
    String yearOfBirth;
    /**
     * cropId has a getter but no setter, so after the empty constructor it stays 0 unless the full
     * constructor sets it.
     */
    int cropId;
    String cropName;
    int genderId;
    /**
     * image and voterImage are plain Strings; this class never reads or checks their content.
     */
    String image;
    String location;
    String voterId;
    String voterImage;
    String generatedId;
    /**
     * The timestamps are stored as text, and no format is enforced here.
     */
    String createdAt;
    String updatedAt;
    /**
     * status and generatedIdStatus are plain ints; their meaning is set by the code that writes
     * them.
     */
    int status;
    int generatedIdStatus;
    /**
     * language is free text, not limited to a fixed set of codes.
     */
    String language;

    /**
     * Leaves every int at 0 and every String at null.
     */
    public Farmer() {
    }

    /**
     * Arguments are assigned positionally. Seven Strings run in a row from image to updatedAt, so
     * swapping two of them still compiles and silently stores them in the wrong fields.
     */
    public Farmer(int id, int serverFarmerId, int purchasingClerkId, String name, String phone, int age, String yearOfBirth, int cropId, String cropName, int genderId, String image, String location, String voterId, String voterImage, String generatedId, String createdAt, String updatedAt, int status, int generatedIdStatus, String language) {
        this.id = id;
        this.serverFarmerId = serverFarmerId;
        this.purchasingClerkId = purchasingClerkId;
        this.name = name;
        this.phone = phone;
        this.age = age;
        this.yearOfBirth = yearOfBirth;
        this.cropId = cropId;
        this.cropName = cropName;
        this.genderId = genderId;
        this.image = image;
        this.location = location;
        this.voterId = voterId;
        this.voterImage = voterImage;
        this.generatedId = generatedId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.status = status;
        this.generatedIdStatus = generatedIdStatus;
        this.language = language;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServerFarmerId() {
        return serverFarmerId;
    }

    public void setServerFarmerId(int serverFarmerId) {
        this.serverFarmerId = serverFarmerId;
    }

    public int getPurchasingClerkId() {
        return purchasingClerkId;
    }

    public void setPurchasingClerkId(int purchasingClerkId) {
        this.purchasingClerkId = purchasingClerkId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getYearOfBirth() {
        return yearOfBirth;
    }

    public void setYearOfBirth(String yearOfBirth) {
        this.yearOfBirth = yearOfBirth;
    }

    public int getCropId() {
        return cropId;
    }

    public String getCropName() {
        return cropName;
    }

    public void setCropName(String cropName) {
        this.cropName = cropName;
    }

    public int getGenderId() {
        return genderId;
    }

    public void setGenderId(int genderId) {
        this.genderId = genderId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getVoterId() {
        return voterId;
    }

    public void setVoterId(String voterId) {
        this.voterId = voterId;
    }

    public String getVoterImage() {
        return voterImage;
    }

    public void setVoterImage(String voterImage) {
        this.voterImage = voterImage;
    }

    public String getGeneratedId() {
        return generatedId;
    }

    public void setGeneratedId(String generatedId) {
        this.generatedId = generatedId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getGeneratedIdStatus() {
        return generatedIdStatus;
    }

    public void setGeneratedIdStatus(int generatedIdStatus) {
        this.generatedIdStatus = generatedIdStatus;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
