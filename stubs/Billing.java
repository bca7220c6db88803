/**
 * Stand-in for the SMS billing service: it sends nothing and always answers unpaid. Only test
 * code switches paid on.
 */
public final class Billing
{
	static boolean paid = false;

	public static boolean confirmPurchase(String code, int count)
	{
		return paid;
	}
}
