/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package jp.fenrevex;

public final class Manifest {
	
	public final static class permission{
		
		public final static String C2D_MESSAGE = "jp.fenrevex.permission.C2D_MESSAGE";
	}
}
