#!/usr/bin/env python3
"""Flattens the Android dependency closure into aar-deps/pom.xml, the way Gradle would resolve it.

Maven can't resolve AndroidX on its own (strict ranges, AARs named without <type>, Kotlin-multiplatform roots that
only Gradle module metadata redirects). This walks the poms from the roots in build/deps-roots.txt: the highest
version of each group:artifact wins (roots pin theirs), a root published with Gradle metadata follows its
`available-at` (androidJvm, else jvm), and every artifact of the closure is written as a direct dependency with its
type and no transitive dependencies. Run it only when the roots change and commit its output.
"""
import json, os, re, subprocess, sys
from concurrent.futures import ThreadPoolExecutor
import xml.etree.ElementTree as ET

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
REPO = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'
MISSING = set()
OFFLINE = '--offline' in sys.argv


def path(g, a, v, ext):
    return os.path.join(REPO, g.replace('.', '/'), a, v, f'{a}-{v}.{ext}')


def vkey(v):
    parts = re.findall(r'\d+|[a-zA-Z]+', v)
    rank = {'alpha': -4, 'beta': -3, 'rc': -2, 'dev': -5}
    out = []
    for p in parts:
        out.append((1, int(p)) if p.isdigit() else (0, rank.get(p.lower(), -1)))
    return out + [(1, -1)] if not any(x[0] == 0 for x in out) else out


def fetch(coords, ext):
    """Downloads the given group:artifact:version files (pom or module) with Maven, several at a time."""
    todo = [c for c in set(coords) if not os.path.exists(path(*c, ext)) and (c, ext) not in MISSING]

    def get(c):
        subprocess.run(['mvn', '-q', '-B', *(['-o'] if OFFLINE else []), 'dependency:get',
                        f'-Dartifact={c[0]}:{c[1]}:{c[2]}:{ext}', '-Dtransitive=false'], capture_output=True)
        if not os.path.exists(path(*c, ext)):
            MISSING.add((c, ext))
    with ThreadPoolExecutor(8) as pool:
        list(pool.map(get, todo))


def pom_info(g, a, v):
    root = ET.parse(path(g, a, v, 'pom')).getroot()
    packaging = (root.findtext(f'{NS}packaging') or 'jar').strip()
    deps = []
    for d in root.findall(f'{NS}dependencies/{NS}dependency'):
        scope = (d.findtext(f'{NS}scope') or 'compile').strip()
        if scope not in ('compile', 'runtime') or (d.findtext(f'{NS}optional') or '').strip() == 'true':
            continue
        ver = (d.findtext(f'{NS}version') or '').strip().strip('[]()').split(',')[0]
        if not ver or '$' in ver:
            continue
        deps.append((d.findtext(f'{NS}groupId').strip(), d.findtext(f'{NS}artifactId').strip(), ver))
    gradle = 'published-with-gradle-metadata' in open(path(g, a, v, 'pom')).read()
    return packaging, deps, gradle


def variant(g, a, v):
    """What Gradle would take of a module published with Gradle metadata: (redirect, deps, constraints, files),
    from its androidJvm runtime variant, else its jvm one; None where the module file is missing."""
    p = path(g, a, v, 'module')
    if not os.path.exists(p):
        return None
    variants = json.load(open(p)).get('variants', [])

    def coords(items):
        return [(d['group'], d['module'], (d.get('version') or {}).get('strictly') or
                 (d.get('version') or {}).get('requires') or (d.get('version') or {}).get('prefers'))
                for d in items or [] if d.get('version')]
    for platform in ('androidJvm', 'jvm'):
        for var in variants:
            attrs = var.get('attributes', {})
            if attrs.get('org.jetbrains.kotlin.platform.type', platform) == platform \
                    and attrs.get('org.gradle.usage') == 'java-runtime' \
                    and attrs.get('org.gradle.category', 'library') == 'library':
                at = var.get('available-at')
                if at:
                    return (at['group'], at['module'], at['version']), [], [], False
                return None, coords(var.get('dependencies')), coords(var.get('dependencyConstraints')), \
                    bool(var.get('files'))
    return None


def main():
    roots = [l.split('#')[0].strip().split(':') for l in open(os.path.join(HERE, 'deps-roots.txt'))]
    roots = [tuple(r) for r in roots if len(r) == 3]
    pinned = {(g, a): v for g, a, v in roots}
    ver = dict(pinned)
    while True:
        fetch([(g, a, v) for (g, a), v in ver.items()], 'pom')
        fetch([(g, a, v) for (g, a), v in ver.items() if os.path.exists(path(g, a, v, 'pom'))
               and 'published-with-gradle-metadata' in open(path(g, a, v, 'pom')).read()], 'module')
        seen, order, changed = set(), [], False
        stack = [(g, a) for g, a, _ in roots]
        while stack:
            ga = stack.pop()
            if ga in seen:
                continue
            seen.add(ga)
            v = ver[ga]
            if not os.path.exists(path(*ga, v, 'pom')):
                if ((*ga, v), 'pom') in MISSING:
                    print('not served:', *ga, v, file=sys.stderr)
                else:
                    changed = True
                continue
            packaging, deps, gradle = pom_info(*ga, v)
            found = variant(*ga, v) if gradle else None
            constraints, files = [], True
            if found:
                target, vdeps, constraints, files = found
                deps = [target] if target else vdeps
                files = files and not target
            if files:
                order.append((ga, packaging))
            for g, a, dv in constraints:
                if (g, a) in ver and (g, a) not in pinned and dv and vkey(dv) > vkey(ver[(g, a)]):
                    ver[(g, a)] = dv
                    changed = True
            for g, a, dv in deps:
                old = ver.get((g, a))
                if old is None or ((g, a) not in pinned and vkey(dv) > vkey(old)):
                    ver[(g, a)] = dv
                    changed = changed or (g, a) in seen or old is None
                stack.append((g, a))
        if not changed:
            break
    skip = {l.split('#')[0].strip() for l in open(os.path.join(HERE, 'deps-skip.txt'))} - {''}
    lines = []
    for (g, a), packaging in sorted(order):
        superseded = any((g, a + s) in dict(order) for s in ('-android', '-jvm'))
        if f'{g}:{a}' in skip or packaging == 'pom' or superseded:
            continue
        t = 'aar' if packaging == 'aar' else 'jar'
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{ver[(g, a)]}</version>'
                     f'<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                     f'</exclusion></exclusions></dependency>')
    pom = os.path.join(ROOT, 'aar-deps', 'pom.xml')
    text = open(pom).read()
    start, end = '<!-- BEGIN GENERATED by build/deps.py -->', '<!-- END GENERATED -->'
    text = text[:text.index(start) + len(start)] + '\n' + '\n'.join(lines) + '\n    ' + text[text.index(end):]
    open(pom, 'w').write(text)
    print(f'{len(lines)} dependencies')


if __name__ == '__main__':
    sys.exit(main())
