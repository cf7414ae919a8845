package utils

import org.joda.time.DateTime

/** utilitaires pour jointure  **/
object DateUtil {
  // condition SQL sur chaque composante de la date (dateKey) et de l'heure (hourKey)
  def getDateRequest(date: DateTime, hour: DateTime, dateKey:String ="datecreation",hourKey:String ="heure"): String = {
    // Only the calendar fields of date and the clock fields of hour are compared, down to the
    // second, so milliseconds never affect the match.
    s" extract(YEAR from ${dateKey}) = ${date.year().get()} and " +
      s" extract(MONTH from ${dateKey}) = ${date.monthOfYear().get()} and " +
      s" extract(DAY from ${dateKey}) = ${date.dayOfMonth().get()} and " +
      s" extract(HOUR from ${hourKey}) = ${hour.hourOfDay().get()} and " +
      s" extract(MINUTE from ${hourKey}) = ${hour.minuteOfHour().get()} and " +
      s" extract(SECOND from ${hourKey}) = ${hour.secondOfMinute().get()}"
  }

  def getFullDate(dateOpt: Option[DateTime], hourOpt: Option[DateTime]): Option[DateTime] = {
    // Keeps the day and zone of date and copies all clock fields from hour, including
    // milliseconds, e.g. hour 14:05:30.250 gives that day at 14:05:30.250.
    def go() = {
      for {date <- dateOpt
           hour <- hourOpt
           } yield (new DateTime(date))
        .withHourOfDay(hour.hourOfDay().get)
        .withMinuteOfHour(hour.minuteOfHour().get)
        .withSecondOfMinute(hour.secondOfMinute().get)
        .withMillisOfSecond(hour.millisOfSecond().get)

    }

    // Without an hour, the date keeps its own time of day.
    dateOpt match {
      // all defined
      case Some(date) if hourOpt.isDefined => go()
      // date defined but not the hour
      case Some(date) => Some(date)
      // date not defined
      case None => None
    }
  }


}
