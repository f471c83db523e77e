#!/usr/bin/env python3
"""Build step (generate-sources): puts the AARs' classes on the class path and compiles the resources.

Maven copies the AAR closure to target/aar. Each AAR's classes.jar and libs/*.jar are unpacked into
target/classes; its res/ goes to aapt v1 (Debian) next to src/main/res. src/main/java/rs/atplayer/R.java
is the app's compiled R: a generated public.xml pins every name of it that res/ defines to its value,
and the build fails if aapt gives any of them another id. aapt's library R classes go to
target/generated-sources/aapt; the resource table to target/resources.ap_, which Robolectric reads.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
T = 'target'
FW = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = 'src/main/AndroidManifest.xml'
RES = 'src/main/res'
UNPACKED, GEN, PUB = T + '/aar-unpacked', T + '/generated-sources/aapt', T + '/aapt-public'


def fix_library_res(res):
    """Two things aapt v1 can't read in appcompat 1.6 / core 1.9."""
    for f in glob.glob(res + '/values*/*.xml'):
        s = open(f, encoding='utf-8').read()
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if t != s:
            open(f, 'w', encoding='utf-8').write(t)


def unpack():
    for d in (UNPACKED, GEN, PUB):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(T + '/classes', exist_ok=True)
    res, pkgs = [], []
    for aar in sorted(glob.glob(T + '/aar/*.aar')):
        d = os.path.join(UNPACKED, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        for jar in [d + '/classes.jar'] + glob.glob(d + '/libs/*.jar'):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(T + '/classes', [n for n in z.namelist() if not n.startswith('META-INF/')])
        if os.path.isdir(d + '/res') and os.listdir(d + '/res'):
            fix_library_res(d + '/res')
            m = re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml', encoding='utf-8').read())
            res.append(d + '/res')
            if m and m.group(1) not in pkgs:
                pkgs.append(m.group(1))
    return res, pkgs


def read_r(path):
    """{(type, name): value} of an R.java."""
    out, typ = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            typ = m.group(1)
        m = re.match(r'\s*public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and typ:
            out[(typ, m.group(1))] = int(m.group(2), 0)
    return out


def aapt(res, pkgs, gen, extra=()):
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST,
           '-I', FW, '-S', RES] + list(extra)
    for r in res:
        cmd += ['-S', r]
    cmd += ['-F', T + '/resources.ap_', '-J', gen]
    if pkgs:
        cmd += ['--extra-packages', ':'.join(pkgs)]
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.exit('aapt failed:\n' + p.stdout + p.stderr)


def main():
    res, pkgs = unpack()
    given = read_r('src/main/java/rs/atplayer/R.java')
    # First pass: which of R.java's names does res/ define?
    aapt(res, pkgs, T + '/aapt-probe')
    probe = read_r(T + '/aapt-probe/rs/atplayer/R.java')
    shutil.rmtree(T + '/aapt-probe')
    os.makedirs(PUB + '/values')
    with open(PUB + '/values/public.xml', 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for (typ, name), v in sorted(given.items()):
            if (typ, name) in probe:
                # An id made only by a layout's @+id counts as undefined for <public>: declare it too.
                if typ == 'id':
                    f.write(f'  <item type="id" name="{name}"/>\n')
                f.write(f'  <public type="{typ}" name="{name}" id="0x{v:08x}"/>\n')
        f.write('</resources>\n')
    aapt(res, pkgs, GEN, ['-S', PUB])
    own = GEN + '/rs/atplayer/R.java'
    made = read_r(own)
    os.remove(own)
    bad = [f'{t}/{n}: R.java 0x{v:08x}, aapt 0x{made[(t, n)]:08x}'
           for (t, n), v in given.items() if (t, n) in made and made[(t, n)] != v]
    if bad:
        sys.exit('resource ids differ from R.java:\n' + '\n'.join(bad))
    # Robolectric (binary resources) finds the manifest and the resource table here.
    cfg = T + '/test-classes/com/android/tools'
    os.makedirs(cfg, exist_ok=True)
    with open(cfg + '/test_config.properties', 'w') as f:
        f.write(f'android_merged_manifest={os.path.abspath(MANIFEST)}\n'
                f'android_resource_apk={os.path.abspath(T + "/resources.ap_")}\n'
                'android_custom_package=rs.atplayer\n')
    print(f'aars.py: {len(res)} AAR res folders, {sum(1 for k in given if k in made)} ids as in R.java')


main()
