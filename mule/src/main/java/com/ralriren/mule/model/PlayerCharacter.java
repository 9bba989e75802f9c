/*
 * Declares an empty serializable class with no fields or methods.
 */
package com.ralriren.mule.model;

import java.io.Serializable;

public class PlayerCharacter implements Serializable {
}
