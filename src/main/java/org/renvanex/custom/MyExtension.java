/*
 * Plain holder of one string value for the plugin's customAdd extension.
 */
package org.renvanex.custom;

public class MyExtension {

    String customProperty;

}
