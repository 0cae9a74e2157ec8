/**
 * Stand-in for the billing service behind DChocMIDlet.billingStart(): the real service cannot be
 * had here. It always answers unpaid; only a test may set paid.
 */
public final class Billing {
	static boolean paid;

	public static final boolean purchase() {
		return paid;
	}
}
