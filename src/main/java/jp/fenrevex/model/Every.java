/*
 * Holds one diary entry: user and training identifiers, the user's picture and name, the diary
 * date, and the time and distance for swim, bike, run and other. It also holds a title, the
 * content and two picture fields. Every value is a String with a plain getter and setter, so no
 * conversion or validation happens here.
 */
package jp.fenrevex.model;

public class Every {
	/**
	 * The fields are public, so callers may read or set them directly as well as through the
	 * accessors; both ways reach the same value.
	 */
	public String userId;
	public String trainingId;
	public String userPic ;
	public String userName;
	public String diaryDate;
	/**
	 * Times and distances are kept as text exactly as given; nothing here parses them or checks
	 * their units.
	 */
	public String swimTime ;
	public String swimDistance;
	public String bikeTime;
	public String bikeDistance;
	public String runTime;
	public String runDistance;
	public String otherTime; 
	public String otherDistance;
	public String diaryTitle;
	public String diaryContent;
	/**
	 * pictures1 and numPics are independent strings; setting one never updates the other.
	 */
	public String pictures1;
	public String numPics;
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getTrainingId() {
		return trainingId;
	}
	public void setTrainingId(String trainingId) {
		this.trainingId = trainingId;
	}
	
	public String getUserPic() {
		return userPic;
	}
	public void setUserPic(String userPic) {
		this.userPic = userPic;
	}
	
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getDiaryDate() {
		return diaryDate;
	}
	public void setDiaryDate(String diaryDate) {
		this.diaryDate = diaryDate;
	}
	public String getSwimTime() {
		return swimTime;
	}
	public void setSwimTime(String swimTime) {
		this.swimTime = swimTime;
	}
	public String getSwimDistance() {
		return swimDistance;
	}
	public void setSwimDistance(String swimDistance) {
		this.swimDistance = swimDistance;
	}
	public String getBikeTime() {
		return bikeTime;
	}
	public void setBikeTime(String bikeTime) {
		this.bikeTime = bikeTime;
	}
	public String getBikeDistance() {
		return bikeDistance;
	}
	public void setBikeDistance(String bikeDistance) {
		this.bikeDistance = bikeDistance;
	}
	public String getRunTime() {
		return runTime;
	}
	public void setRunTime(String runTime) {
		this.runTime = runTime;
	}
	public String getRunDistance() {
		return runDistance;
	}
	public void setRunDistance(String runDistance) {
		this.runDistance = runDistance;
	}
	public String getOtherTime() {
		return otherTime;
	}
	public void setOtherTime(String otherTime) {
		this.otherTime = otherTime;
	}
	public String getOtherDistance() {
		return otherDistance;
	}
	public void setOtherDistance(String otherDistance) {
		this.otherDistance = otherDistance;
	}
	public String getDiaryTitle() {
		return diaryTitle;
	}
	public void setDiaryTitle(String diaryTitle) {
		this.diaryTitle = diaryTitle;
	}
	public String getDiaryContent() {
		return diaryContent;
	}
	public void setDiaryContent(String diaryContent) {
		this.diaryContent = diaryContent;
	}
	public String getPictures1() {
		return pictures1;
	}
	public void setPictures1(String pictures1) {
		this.pictures1 = pictures1;
	}
	public String getNumPics() {
		return numPics;
	}
	public void setNumPics(String numPics) {
		this.numPics = numPics;
	}
	
	

}
