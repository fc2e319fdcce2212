package com.talrelor.blockfighter;

/*
 * Point为游戏中方块的位置坐标点
 */

class Point
{
	/**
	 * These shorts limit each coordinate to 32767.
	 */
	short	xCoord;	// 横坐标
	short	yCoord;	// 纵坐标
}
