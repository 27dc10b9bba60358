package com.elredor.generalStore.utilities;

public class UnmodifiableCollection<T> {
}
