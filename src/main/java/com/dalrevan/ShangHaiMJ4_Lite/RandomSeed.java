/*
 * Creates and discards one Random instance when the class is first initialised.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import java.util.Random;

class RandomSeed
{
	static
	{
		new Random();
	}
}
