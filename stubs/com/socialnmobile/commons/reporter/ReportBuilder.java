// Stand-in of the outside library com.socialnmobile.commons.reporter (the maker's error reporter),
// written from the callers.
package com.socialnmobile.commons.reporter;

/** The builder view of an {@link ErrorReport}: the members callers use through this type. */
public interface ReportBuilder {

    ReportBuilder asEvent();

    ReportBuilder asError();

    ReportBuilder markSevere();

    ReportBuilder markOnce();

    ReportBuilder title(Object title);

    ReportBuilder withSummary(Object summary);

    ReportBuilder withTag(Object tag);

    ReportBuilder message(Object message);

    ReportBuilder withMessage(Object message);

    ReportBuilder detail(Object detail);

    ReportBuilder exception(Throwable e);

    ReportBuilder withThrownException(Throwable e);

    void send();
}
