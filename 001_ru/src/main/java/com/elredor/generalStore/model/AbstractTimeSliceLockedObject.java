package com.elredor.generalStore.model;

public abstract class AbstractTimeSliceLockedObject {
}
