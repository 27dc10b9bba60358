/*
 * Routes throwables that implement IInfoDataProvidingException into the info view.
 * canHandleThrowable selects them, and handleThrowable posts their description and detail cells at
 * ERROR level through the IMDFInfoService held in an AtomicReference, which the bind and unbind
 * methods maintain.
 */
package vellavex.mdf.exception;

import vellavex.log.handler.AbstractThrowableHandler;
import vellavex.log.handler.IThrowableHandler;
import vellavex.mdf.IMDFInfoService;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import vi.info.model.IInfoDataProvidingException;
import vi.info.model.LogLevel;

public class DefaultInfoViewExceptionHandler extends AbstractThrowableHandler implements IThrowableHandler
{

  @Override
  public boolean canHandleThrowable (Throwable e)
  {
    if (e instanceof IInfoDataProvidingException)
    {
      return true;
    }

    return false;
  }

  @Override
  public void handleThrowable (Throwable e)
  {
    if (!(e instanceof IInfoDataProvidingException))
    {
      return;
    }

    IInfoDataProvidingException idpe = (IInfoDataProvidingException) e;

    String title = idpe.getDescription();
    Collection<? extends Object> cells = idpe.getDetailCells();

    // The column title is a localized text; a service must be bound here, since the reference is
    // dereferenced without a check.
    infoService.get().postIntoInfoViewWithObject(title, Messages.getString("DefaultInfoViewExceptionHandler.defaultColumnTitle"), cells, LogLevel.ERROR); //$NON-NLS-1$

  }

  private AtomicReference<IMDFInfoService> infoService = new AtomicReference<>();

  public void bindIMDFInfoService (IMDFInfoService service)
  {
    infoService.set(service);
  }

  public void unbindIMDFInfoService (IMDFInfoService service)
  {
    // compareAndSet compares by identity, so unbinding a service that has already been replaced by
    // another leaves the newer one bound.
    infoService.compareAndSet(service, null);
  }

}
