package ru.jallezo.mdf.impl.modelcache.persistence.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.impl.modelcache.StoragePosition;

/** The free-block handling of the random-access model cache file. */
class FreeBlockListTest {

	@Test
	void bestFitAvoidsSmallUnusableRemainders() {
		FreeBlockList list = new FreeBlockList();
		list.addFreeBlock(new StoragePosition(0, 100));
		list.addFreeBlock(new StoragePosition(1000, 300));

		// 100 - 50 leaves a remainder in the avoided range: the block of 300 is taken instead
		assertEquals(new StoragePosition(1000, 300), list.findFreePosition(50));
		// no block of at least 50 + 140 is left, so nothing fits
		assertNull(list.findFreePosition(50));
		// a remainder under 10 bytes is accepted
		assertEquals(new StoragePosition(0, 100), list.findFreePosition(95));
		// Both requests that succeeded took whole blocks, so nothing is left.
		assertEquals(0, list.getNumberOfFreeBlocks());
		assertEquals(0, list.getTotalSizeOfFreeBlocks());
	}

	@Test
	void mergeJoinsAdjacentBlocks() {
		FreeBlockList list = new FreeBlockList();
		list.addFreeBlock(new StoragePosition(200, 50));
		list.addFreeBlock(new StoragePosition(0, 100));
		// The blocks are added out of order, and merging must still join 0–100, 100–200 and
		// 200–250.
		list.addFreeBlock(new StoragePosition(100, 100));
		list.addFreeBlock(new StoragePosition(500, 10));

		list.mergeFreeBlocks();

		assertEquals(2, list.getNumberOfFreeBlocks());
		// The three joined blocks make 250 bytes, and 500+10 stays apart because it is not
		// adjacent: 250 + 10 = 260.
		assertEquals(260, list.getTotalSizeOfFreeBlocks());
		assertEquals(new StoragePosition(0, 250), list.getFreeBlocks().poll());
	}
}
