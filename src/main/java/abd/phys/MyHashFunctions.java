package abd.phys;

public class MyHashFunctions {

	/** La fonction de hashage par défaut a utiliser */
	private static final HashFunction defaultHashFunction = new DefaultHashFunction();

	public static HashFunction getDefaultHashFunction() {
		return MyHashFunctions.defaultHashFunction;
	}

}
