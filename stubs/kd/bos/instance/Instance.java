package kd.bos.instance;

/**
 * Stand-in for the platform's Instance: the id of this running process.
 */
public class Instance {
	private static final String INSTANCE_ID = System.getProperty("instance.id", "eye-" + ProcessHandle.current().pid());

	public static String getInstanceId() {
		return INSTANCE_ID;
	}
}
