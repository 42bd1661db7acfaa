// Stand-in for the obfuscated support class android.support.v4.content.a_2: hands on to
// ContextCompat.
package android.support.v4.content;

import android.content.Context;

public class a_2 {

	public static int checkSelfPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
