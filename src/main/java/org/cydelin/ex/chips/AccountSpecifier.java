package org.cydelin.ex.chips;

import android.accounts.Account;

/**
 * Interface allowing for changing of accounts.
 */
public interface AccountSpecifier {
  /**
   * Called to switch the account an implementation works with.
   */
  public void setAccount(Account account);
}
