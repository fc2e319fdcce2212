package com.talrelor.blockfighter;

class Piece
{
	/**
	 * Holds the screen position together with the cell in gameTable.
	 */
	Point	point;	// position
	short	row;	// row in gameTable
	short	column;	// col in gameTable
	short	type;	// piece kind 0..6, -1 for none
	short	rotation;	// rotation state

	public Piece()
	{
		this.point = new Point();
	}

}
