package com.elredor.generalStore.utilities;

public interface IEstimatedSizeCollection<T> {
}
