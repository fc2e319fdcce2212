package com.talrelor.blockfighter;

class Piece
{
	/**
	 * Holds the screen position together with the cell in gameTable.
	 */
	Point	point;	// position
	short	row;	// row in gameTable
	short	column;	// col in gameTable

	public Piece()
	{
		this.point = new Point();
	}

}
