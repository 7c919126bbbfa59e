package com.brilano.crosspromotion;

/**
 * One of the studio's games that the cross-promotion dialogs show: its name, and the package whose
 * store page its button opens.
 */
public class ZenCrossPromotionGameInfo {
	public String name;
	public String packageName;
}
