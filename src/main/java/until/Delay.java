/*
 * Blocks the calling thread for 20 ms or 600 ms; an interrupt is printed and the wait ends early.
 */
package until;

public class Delay {
	
	public static void  TimeDelay() {
		try {
			Thread.sleep(20);
		} catch(Exception e) {
			e.printStackTrace();
		}
	
	}
	
	public static void WriteTimeDelay() {
		try {
			Thread.sleep(600);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
