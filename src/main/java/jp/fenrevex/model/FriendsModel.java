/*
 * Pairs a friend's name with a relation string; both fields are public, and the accessors only
 * read or assign them.
 */
package jp.fenrevex.model;

/**
 * Model Class for Friends
 */
public class FriendsModel {
	public String friendName;
	public String relation;
	
	public String getFriendName() {
		return friendName;
	}
	public String getRelation() {
		return relation;
	}
	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}
	public void setRelation(String relation) {
		this.relation = relation;
	}
	

}
