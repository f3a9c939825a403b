package app.holder;

import app.core.Account;

/**
 * The ServiceHolder holds an <code>Account</code> service.
 */
public final class ServiceHolder
{
  /**
   * Stored from the constructor; this class exposes no accessor.
   */
  private Account service;

  /**
   * Create a new service placeholder instance.
   */
  public ServiceHolder(Account service)
  {
    this.service = service;
  }
}
