package ru.jallezo.mdf.ext.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo-Manager mit Kontrollpunkten: {@link #setCheckPoint()} merkt sich die aktuelle Position,
 * {@link #undoToCheckPoint(MDFCheckPoint)} und {@link #redoToCheckPoint(MDFCheckPoint)} gehen
 * bis dorthin zurueck bzw. wieder vor. Kontrollpunkte hinter der Position werden ungueltig, wenn
 * ein neuer Schritt die wiederholbaren Schritte verwirft.
 */
public class MDFCheckPointUndoManager extends MDFUndoManager {

	/** The current stack position, read by {@link MDFCheckPoint}. */
	int currentCheckPointPosition = 0;

	private final List<MDFCheckPoint> _checkPoints = new ArrayList<>();

	public synchronized MDFCheckPoint setCheckPoint() {
		MDFCheckPoint checkPoint = new MDFCheckPoint(currentCheckPointPosition, this);
		_checkPoints.add(checkPoint);
		return checkPoint;
	}

	public synchronized void undoToCheckPoint(MDFCheckPoint checkPoint) {
		if (!checkPoint.canBeUndone()) {
			throw new IllegalArgumentException("The check point cannot be undone");
		}
		while (currentCheckPointPosition > checkPoint.stackPosition) {
			undo();
		}
	}

	public synchronized void redoToCheckPoint(MDFCheckPoint checkPoint) {
		if (!checkPoint.canBeRedone()) {
			throw new IllegalArgumentException("The check point cannot be redone");
		}
		while (currentCheckPointPosition < checkPoint.stackPosition) {
			redo();
		}
	}

	@Override
	public synchronized void undo() {
		super.undo();
		currentCheckPointPosition = getPosition();
	}

	@Override
	public synchronized void redo() {
		super.redo();
		currentCheckPointPosition = getPosition();
	}

	@Override
	protected synchronized void discardRedoSteps() {
		super.discardRedoSteps();
		for (MDFCheckPoint checkPoint : _checkPoints) {
			if (checkPoint.stackPosition > currentCheckPointPosition) {
				checkPoint.valid = false;
			}
		}
		_checkPoints.removeIf(checkPoint -> !checkPoint.valid);
	}

	@Override
	public <T> T execute(java.util.function.Supplier<T> change) {
		try {
			return super.execute(change);
		} finally {
			synchronized (this) {
				currentCheckPointPosition = getPosition();
			}
		}
	}

	@Override
	public void flush() {
		synchronized (this) {
			for (MDFCheckPoint checkPoint : _checkPoints) {
				checkPoint.valid = false;
			}
			_checkPoints.clear();
			currentCheckPointPosition = 0;
		}
		super.flush();
	}
}
