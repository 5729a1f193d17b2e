/*
 * Maps memory levels 1 to 8 to heap megabytes, e.g. level 3 gives 2048; any other level gives 0.
 */
package org.norredex.util;

public class Memory
{
	public static int getInMB(int level)
	{
		switch (level) {
		case 1:
			return 800;
		case 2:
			return 1024;
		case 3:
			return 2048;
		case 4:
			return 4096;
		case 5:
			return 6144;
		case 6:
			return 8192;
		case 7:
			return 12288;
		case 8:
			return 16384;
		default:
			return 0;
		}
	}
}
