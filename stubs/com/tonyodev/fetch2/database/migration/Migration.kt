// Stand-in for the Fetch library's database migrations: plain holders, nothing reads them back.
package com.tonyodev.fetch2.database.migration

open class Migration

class FirstMigration : Migration()

class SecondMigration : Migration()

class ThirdMigration : Migration()

class FourthMigration : Migration()

class FifthMigration : Migration()

class SixthMigration : Migration()
