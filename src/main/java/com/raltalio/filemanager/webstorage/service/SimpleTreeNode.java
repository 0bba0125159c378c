/*
 * Declares an empty class with no fields or methods.
 */
package com.raltalio.filemanager.webstorage.service;

public class SimpleTreeNode {
}
