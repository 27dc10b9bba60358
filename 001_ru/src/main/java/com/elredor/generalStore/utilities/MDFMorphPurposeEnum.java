package com.elredor.generalStore.utilities;

public enum MDFMorphPurposeEnum {
}
