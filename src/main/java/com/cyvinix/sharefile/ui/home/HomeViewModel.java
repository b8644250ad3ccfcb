/*
 * Empty ViewModel obtained by HomeFragment, holding no data or behaviour.
 */
package com.cyvinix.sharefile.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
